package com.renrefen.seventyeight.entidades;

/**
 * One job of the sample list: name, description and a date kept as text.
 */
public class Trabajo
{
    private String nombre;
    private String descripcion;
    private String fecha;

    public String getNombre()
    {
        return nombre;
    }

    public void setNombre(String nombre)
    {
        this.nombre = nombre;
    }

    public String getDescripcion()
    {
        return descripcion;
    }

    public void setDescripcion(String descripcion)
    {
        this.descripcion = descripcion;
    }

    public String getFecha()
    {
        return fecha;
    }

    public void setFecha(String fecha)
    {
        this.fecha = fecha;
    }
}
