package com.renrefen.seventyeight.entidades;

import android.graphics.Bitmap;

/**
 * A photo taken for the weekly report: the file path the camera writes to and the
 * decoded thumbnail.
 */
public class ImagenInforme
{
    private String ruta;
    private Bitmap imagen;

    public String getRuta()
    {
        return ruta;
    }

    public void setRuta(String ruta)
    {
        this.ruta = ruta;
    }

    public Bitmap getImagen()
    {
        return imagen;
    }

    public void setImagen(Bitmap imagen)
    {
        this.imagen = imagen;
    }
}
