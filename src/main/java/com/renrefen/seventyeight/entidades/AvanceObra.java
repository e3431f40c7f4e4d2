/*
 * Plain data holder for an id, a name and an integer percentage, read and written only through its
 * getters and setters, with no range check on porcentaje.
 */
package com.renrefen.seventyeight.entidades;

/**
 * One work item of the weekly report with its progress percentage.
 */
public class AvanceObra
{
    private int id;
    private String nombre;
    private int porcentaje;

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

    public int getPorcentaje()
    {
        return porcentaje;
    }

    public void setPorcentaje(int porcentaje)
    {
        this.porcentaje = porcentaje;
    }
}
