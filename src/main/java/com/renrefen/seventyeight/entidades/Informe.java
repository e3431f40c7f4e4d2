/*
 * A plain data holder for one report: eight text sections and a boolean status, filled only
 * through setters. There is no constructor, so every text field starts as null and estado starts
 * as false until it is set.
 */
package com.renrefen.seventyeight.entidades;

public class Informe
{
    private String antecedentes;
    private String entregaCliente;
    private String entrega;
    private String puntosCriticos;
    private String desarrolloObra;
    /**
     * The date is kept as free text, and nothing here parses or validates its format.
     */
    private String fecha;
    private String controlEconomico;
    private String asistentes;
    /**
     * Stays false until setEstado is called, because nothing else assigns it.
     */
    private boolean estado;

    public String getAntecedentes()
    {
        return antecedentes;
    }

    public void setAntecedentes(String antecedentes)
    {
        this.antecedentes = antecedentes;
    }

    public String getEntregaCliente()
    {
        return entregaCliente;
    }

    public void setEntregaCliente(String entregaCliente)
    {
        this.entregaCliente = entregaCliente;
    }

    public String getEntrega()
    {
        return entrega;
    }

    public void setEntrega(String entrega)
    {
        this.entrega = entrega;
    }

    public String getPuntosCriticos()
    {
        return puntosCriticos;
    }

    public void setPuntosCriticos(String puntosCriticos)
    {
        this.puntosCriticos = puntosCriticos;
    }

    public String getDesarrolloObra()
    {
        return desarrolloObra;
    }

    public void setDesarrolloObra(String desarrolloObra)
    {
        this.desarrolloObra = desarrolloObra;
    }

    public String getFecha()
    {
        return fecha;
    }

    public void setFecha(String fecha)
    {
        this.fecha = fecha;
    }

    public boolean isEstado()
    {
        return estado;
    }

    public void setEstado(boolean estado)
    {
        this.estado = estado;
    }

    public String getControlEconomico() {
        return controlEconomico;
    }

    public void setControlEconomico(String controlEconomico) {
        this.controlEconomico = controlEconomico;
    }

    public String getAsistentes() {
        return asistentes;
    }

    public void setAsistentes(String asistentes) {
        this.asistentes = asistentes;
    }

    /**
     * Builds a debug string from every field in declaration order. A null text field prints as the
     * word null inside quotes, for example fecha='null'. The boolean estado is printed without
     * quotes.
     */
    @Override
    public String toString() {
        return "Informe{" +
                "antecedentes='" + antecedentes + '\'' +
                ", entregaCliente='" + entregaCliente + '\'' +
                ", entrega='" + entrega + '\'' +
                ", puntosCriticos='" + puntosCriticos + '\'' +
                ", desarrolloObra='" + desarrolloObra + '\'' +
                ", fecha='" + fecha + '\'' +
                ", controlEconomico='" + controlEconomico + '\'' +
                ", asistentes='" + asistentes + '\'' +
                ", estado=" + estado +
                '}';
    }
}
