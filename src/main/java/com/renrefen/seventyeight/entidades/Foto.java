package com.renrefen.seventyeight.entidades;

/**
 * An image held by the server: its id and its absolute URL.
 */
public class Foto
{
    private int id;
    private String url;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}
