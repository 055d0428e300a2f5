/*
 * Plain holder for a category's id, name, position and Holder list.
 */
package alnera.es.tickay;

import java.util.ArrayList;

public class Categoria {

	int id;
	String Nombre;
	int pos;
	ArrayList<Holder> ofertas = new ArrayList<Holder>();
	

	public Categoria(){
		
	}
	
	public Categoria(String nombre) {
		Nombre = nombre;
		
	}
	
}
