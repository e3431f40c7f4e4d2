package com.renrefen.seventyeight.entidades;

/**
 * One worker of a project. presente is the tick sent back to the server; estado picks
 * the colour of the status circle.
 */
public class Trabajador
{
    private int id;
    private String nombre;
    private String empresa;
    private boolean presente;
    private int estado;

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

    public String getEmpresa()
    {
        return empresa;
    }

    public void setEmpresa(String empresa)
    {
        this.empresa = empresa;
    }

    public boolean isPresente()
    {
        return presente;
    }

    public void setPresente(boolean presente)
    {
        this.presente = presente;
    }

    public int getEstado()
    {
        return estado;
    }

    public void setEstado(int estado)
    {
        this.estado = estado;
    }
}
