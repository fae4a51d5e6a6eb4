/*
 * Holds one track's data: the name, the two finish-line endpoints, the intermediate lines, the
 * map, dist, the numeric id and the bounding box. minx and maxx bound the longitude and miny and
 * maxy bound the latitude, which Mappa uses to place points. The no-argument constructor creates
 * only an empty intermedi list.
 */
package it.solmenia;

import android.graphics.Bitmap;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class Pista {
	public String nome;
	/**
	 * Each array is one line: Mappa draws from element [0] to element [1].
	 */
	public List<Location[]> intermedi;
	public Location traguardo1;
	public Location traguardo2;
	public Bitmap mappa;
	public int dist;
	public int num;
	public double miny;
	public double minx;
	public double maxx;
	public double maxy;
	
	public Pista(String nome, List<Location []> intermedi, Location traguardo1, Location traguardo2, Bitmap mappa, int dist, double miny, double minx, double maxx, double maxy, int num) {
		this.nome=nome;
		this.intermedi=intermedi;
		this.traguardo1=traguardo1;
		this.traguardo2=traguardo2;
		this.mappa=mappa;	
		this.dist=dist;
		this.miny=miny;
		this.minx=minx;
		this.maxx=maxx;
		this.maxy=maxy;
		this.num=num;
	}

	public Pista() {
		intermedi = new ArrayList<Location[]>();
	}

}
