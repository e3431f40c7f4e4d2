package com.renrefen.seventyeight.entidades;

import java.io.Serializable;

/**
 * A question type of an audit. Serializable because a list of them travels in an intent
 * extra.
 */
public class Tipo implements Serializable
{
    private int id;
    private String nombre;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getNombre()
    {
        return nombre;
    }

    public void setNombre(String nombre)
    {
        this.nombre = nombre;
    }
}
