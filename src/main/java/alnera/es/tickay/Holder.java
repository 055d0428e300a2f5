/*
 * Plain data holder for one offer or booking. Each field has a getter and a setter that store and
 * return the value unchanged, with no checks and no link between fields.
 */
package alnera.es.tickay;

import android.graphics.drawable.Drawable;

/**
 * One offer or booking as the server sends it; fotoTMP holds a downloaded image until it is released.
 */
public class Holder {

	private String titulo;
	private String descripcion;
	private String descripcion2;
	private String condiciones;
	/**
	 * descuento and precioOriginal are ints while precio is text. Nothing here converts one into
	 * another or keeps them consistent, so whatever fills a Holder must set all three.
	 */
	private int descuento;
	private String precio;
	private int precioOriginal;
	/**
	 * foto and fotoUrl are set independently: setting the address loads no image, and a Holder may
	 * hold either, both or neither.
	 */
	private Drawable foto;
	private String fotoUrl;
	/**
	 * Numeric fields read 0 and text fields null until their setter is called.
	 */
	private int id;
	private int fechaUnix;
	/**
	 * Coordinates are kept as text and never parsed here, so any format the source gives passes
	 * through.
	 */
	private String lat;
	private String lon;
	private String infoLocal;
	private String codigo;
	private String vencimiento;
	private String fechaInicio;
	private int tipoReserva;
	/**
	 * Public and without accessors, unlike the other fields, so other code sets and clears it
	 * directly.
	 */
	public Drawable fotoTMP;

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getDescripcion2() {
		return descripcion2;
	}

	public void setDescripcion2(String descripcion2) {
		this.descripcion2 = descripcion2;
	}

	public String getCondiciones() {
		return condiciones;
	}

	public void setCondiciones(String condiciones) {
		this.condiciones = condiciones;
	}

	public int getDescuento() {
		return descuento;
	}

	public void setDescuento(int descuento) {
		this.descuento = descuento;
	}

	public String getPrecio() {
		return precio;
	}

	public void setPrecio(String precio) {
		this.precio = precio;
	}

	public int getPrecioOriginal() {
		return precioOriginal;
	}

	public void setPrecioOriginal(int precioOriginal) {
		this.precioOriginal = precioOriginal;
	}

	public Drawable getFoto() {
		return foto;
	}

	public void setFoto(Drawable foto) {
		this.foto = foto;
	}

	public String getFotoUrl() {
		return fotoUrl;
	}

	public void setFotoUrl(String fotoUrl) {
		this.fotoUrl = fotoUrl;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getFechaUnix() {
		return fechaUnix;
	}

	public void setFechaUnix(int fechaUnix) {
		this.fechaUnix = fechaUnix;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLon() {
		return lon;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getInfoLocal() {
		return infoLocal;
	}

	public void setInfoLocal(String infoLocal) {
		this.infoLocal = infoLocal;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getVencimiento() {
		return vencimiento;
	}

	public void setVencimiento(String vencimiento) {
		this.vencimiento = vencimiento;
	}

	public String getFechaInicio() {
		return fechaInicio;
	}

	public void setFechaInicio(String fechaInicio) {
		this.fechaInicio = fechaInicio;
	}

	public int getTipoReserva() {
		return tipoReserva;
	}

	public void setTipoReserva(int tipoReserva) {
		this.tipoReserva = tipoReserva;
	}
}
