package kr.co.velnelia.camcorder;

/* Largest camera preview size found by TMI_Camcorder_Lib. */
public class DisplaySizeInfo {
	/**
	 * Any int, zero or negative included, is stored as given.
	 */
	private int width;
	private int height;

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
