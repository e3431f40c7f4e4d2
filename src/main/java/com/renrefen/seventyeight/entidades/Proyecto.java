package com.renrefen.seventyeight.entidades;

import java.io.Serializable;

/**
 * One project of the user. Serializable because it travels whole in an intent extra.
 * estado: 0 pending audit, 1 pending revision, other values done.
 */
public class Proyecto implements Serializable
{
    private int id;
    private String nombre;
    private String cliente;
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

    public String getCliente()
    {
        return cliente;
    }

    public void setCliente(String cliente)
    {
        this.cliente = cliente;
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
