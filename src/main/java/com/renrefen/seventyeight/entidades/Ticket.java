package com.renrefen.seventyeight.entidades;

/**
 * The details of one expense ticket as shown by the edit screen. Every value is text:
 * factura is "1" for an invoice, anything else for a ticket; imagen is the photo's URL.
 */
public class Ticket
{
    private String fecha;
    private String valor;
    private String descripcion;
    private String factura;
    private String tipogasto;
    private String concepto;
    private String imagen;

    public String getFecha()
    {
        return fecha;
    }

    public void setFecha(String fecha)
    {
        this.fecha = fecha;
    }

    public String getValor()
    {
        return valor;
    }

    public void setValor(String valor)
    {
        this.valor = valor;
    }

    public String getDescripcion()
    {
        return descripcion;
    }

    public void setDescripcion(String descripcion)
    {
        this.descripcion = descripcion;
    }

    public String getFactura()
    {
        return factura;
    }

    public void setFactura(String factura)
    {
        this.factura = factura;
    }

    public String getTipogasto()
    {
        return tipogasto;
    }

    public void setTipogasto(String tipogasto)
    {
        this.tipogasto = tipogasto;
    }

    public String getConcepto()
    {
        return concepto;
    }

    public void setConcepto(String concepto)
    {
        this.concepto = concepto;
    }

    public String getImagen()
    {
        return imagen;
    }

    public void setImagen(String imagen)
    {
        this.imagen = imagen;
    }
}
