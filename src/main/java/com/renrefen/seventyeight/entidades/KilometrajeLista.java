package com.renrefen.seventyeight.entidades;

/**
 * One mileage entry, used both for the list rows and for the edit screen. id is the
 * entry's id as the edit screen takes it.
 */
public class KilometrajeLista
{
    private String id;
    private String fecha;
    private String kilometros;
    private String observaciones;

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

    public String getKilometros()
    {
        return kilometros;
    }

    public void setKilometros(String kilometros)
    {
        this.kilometros = kilometros;
    }

    public String getObservaciones()
    {
        return observaciones;
    }

    public void setObservaciones(String observaciones)
    {
        this.observaciones = observaciones;
    }
}
