package it.solmenia;

/**
 * OBD page of the full version, with the store link. Keeps the orientation of the caller.
 */
public class ObdBuy extends RapidBuy {

	@Override
	protected String titolo() {
		return "OBD";
	}
}
