/*
 * Parallel buffers of length l: timestamps, two rows of pro data and four rapid rows. The min and
 * max values start at ±10000, so real values replace them.
 */
package it.solmenia;

public class ProData {
	
	public Long[] timeData;
	public Double[][] dataPro;
	public Double[][] dataRapid;
	
	
	public int mode;
	public boolean rapid;
	
	double max1,min1, max2, min2; 
	
	public ProData(int l) {
		  timeData=new Long[l];
		  dataPro=new Double[2][l];
		  dataRapid=new Double[4][l];
		  mode=0;
		  rapid=false;
		  max1=-10000;
		  max2=-10000;
		  min1=10000;
		  min2=10000;
}

}
