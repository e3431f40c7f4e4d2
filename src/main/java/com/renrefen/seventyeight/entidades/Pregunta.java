/*
 * Plain data holder for one audit question. Manejador.getPreguntas fills it from the server's JSON
 * and Manejador.enviarPregunta reads most of its fields back into a form post. It keeps no rules
 * of its own: every setter stores whatever value it is given, null included.
 */
package com.renrefen.seventyeight.entidades;

import java.io.Serializable;

/**
 * One audit question, as kept in the Snags table of PersonalDbHelper. id is the local
 * row id and idServidor the server's id (-1 while not yet sent). respuesta: 0 No, 1 Si,
 * 2 N/A, -1 unanswered. adjunto1..3 are "" when there is no attachment.
 * Serializable because it travels in an intent extra.
 */
public class Pregunta implements Serializable
{
    /**
     * Stays 0 for questions built by Manejador.getPreguntas, which puts the server's "id" into
     * idServidor and never calls setId.
     */
    private int id;
    private int idTipo;
    /**
     * Not part of the enviarPregunta form; the question's photo file goes up separately through
     * Manejador.uploadFotoPregunta.
     */
    private String foto;
    private String plano;
    private String nombre;
    private String notas;
    private int respuesta;
    private int idServidor;
    private int fija;
    /**
     * None of the three attachments is sent by Manejador.enviarPregunta; they only come in from
     * the server.
     */
    private String adjunto1;
    private String adjunto2;
    private String adjunto3;
    /**
     * x, y, ancho and alto are read with getInt in getPreguntas and sent back with idplano in
     * enviarPregunta, so a value that is not a number in the server's JSON makes the whole
     * question list fail.
     */
    private int x;
    private int y;
    private int ancho;
    private int alto;
    private int idplano;
    /**
     * Filled by getPreguntas but not read by enviarPregunta, which takes the project id as a
     * separate argument.
     */
    private int idproyecto;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getIdTipo()
    {
        return idTipo;
    }

    public void setIdTipo(int idTipo)
    {
        this.idTipo = idTipo;
    }

    public String getFoto()
    {
        return foto;
    }

    public void setFoto(String foto)
    {
        this.foto = foto;
    }

    public String getPlano()
    {
        return plano;
    }

    public void setPlano(String plano)
    {
        this.plano = plano;
    }

    public String getNombre()
    {
        return nombre;
    }

    public void setNombre(String nombre)
    {
        this.nombre = nombre;
    }

    public String getNotas()
    {
        return notas;
    }

    public void setNotas(String notas)
    {
        this.notas = notas;
    }

    public int getRespuesta()
    {
        return respuesta;
    }

    public void setRespuesta(int respuesta)
    {
        this.respuesta = respuesta;
    }

    public int getIdServidor()
    {
        return idServidor;
    }

    public void setIdServidor(int idServidor)
    {
        this.idServidor = idServidor;
    }

    public int getFija()
    {
        return fija;
    }

    public void setFija(int fija)
    {
        this.fija = fija;
    }

    public String getAdjunto1()
    {
        return adjunto1;
    }

    public void setAdjunto1(String adjunto1)
    {
        this.adjunto1 = adjunto1;
    }

    public String getAdjunto2()
    {
        return adjunto2;
    }

    public void setAdjunto2(String adjunto2)
    {
        this.adjunto2 = adjunto2;
    }

    public String getAdjunto3()
    {
        return adjunto3;
    }

    public void setAdjunto3(String adjunto3)
    {
        this.adjunto3 = adjunto3;
    }

    public int getX()
    {
        return x;
    }

    public void setX(int x)
    {
        this.x = x;
    }

    public int getY()
    {
        return y;
    }

    public void setY(int y)
    {
        this.y = y;
    }

    public int getAncho()
    {
        return ancho;
    }

    public void setAncho(int ancho)
    {
        this.ancho = ancho;
    }

    public int getAlto()
    {
        return alto;
    }

    public void setAlto(int alto)
    {
        this.alto = alto;
    }

    public int getIdplano()
    {
        return idplano;
    }

    public void setIdplano(int idplano)
    {
        this.idplano = idplano;
    }

    public int getIdproyecto()
    {
        return idproyecto;
    }

    public void setIdproyecto(int idproyecto)
    {
        this.idproyecto = idproyecto;
    }

    /**
     * Short debug text for the log.
     */
    @Override
    public String toString()
    {
        // Leaves out the notes, attachments, photo and plan position so log lines stay short; a
        // null nombre prints as null inside the quotes.
        return "Pregunta{id=" + id + ", idServidor=" + idServidor + ", nombre='" + nombre + '\'' +
                ", respuesta=" + respuesta + ", fija=" + fija + '}';
    }
}
