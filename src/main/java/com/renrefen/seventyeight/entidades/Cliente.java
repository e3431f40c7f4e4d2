package com.renrefen.seventyeight.entidades;

import android.graphics.Bitmap;

/**
 * One entry of the client, subcontractor or engineering lists: a name, the URL of its
 * logo and the logo bitmap once it has been fetched.
 */
public class Cliente
{
    private String nombre;
    private String imagenUrl;
    private Bitmap imagen;

    public String getNombre()
    {
        return nombre;
    }

    public void setNombre(String nombre)
    {
        this.nombre = nombre;
    }

    public String getImagenUrl()
    {
        return imagenUrl;
    }

    public void setImagenUrl(String imagenUrl)
    {
        this.imagenUrl = imagenUrl;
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
