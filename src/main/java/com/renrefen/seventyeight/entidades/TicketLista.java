package com.renrefen.seventyeight.entidades;

/**
 * One row of a project's ticket list. id is the ticket's id as the edit screen takes it.
 */
public class TicketLista
{
    private String id;
    private String fecha;
    private String tipoGasto;
    private String valor;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getFecha()
    {
        return fecha;
    }

    public void setFecha(String fecha)
    {
        this.fecha = fecha;
    }

    public String getTipoGasto()
    {
        return tipoGasto;
    }

    public void setTipoGasto(String tipoGasto)
    {
        this.tipoGasto = tipoGasto;
    }

    public String getValor()
    {
        return valor;
    }

    public void setValor(String valor)
    {
        this.valor = valor;
    }
}
