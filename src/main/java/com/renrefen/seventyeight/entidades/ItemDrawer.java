package com.renrefen.seventyeight.entidades;

/**
 * One entry of the side drawer; only its title is shown.
 */
public class ItemDrawer
{
    private String title;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }
}
