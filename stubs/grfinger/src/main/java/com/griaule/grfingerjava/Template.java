// Stand-in for com.griaule.grfingerjava.Template of the GrFinger fingerprint SDK.
package com.griaule.grfingerjava;

/**
 * The data that MatchingContext extracts from a fingerprint, and its quality: -1 unknown or
 * refused, 0 low, 1 medium, 2 high. A template rebuilt from stored data has an unknown quality.
 */
public class Template {

	private byte[] data;
	private int quality;

	public Template(byte[] data) {
		this(data, -1);
	}

	Template(byte[] data, int quality) {
		this.data = data;
		this.quality = quality;
	}

	public byte[] getData() {
		return data;
	}

	public int getQuality() {
		return quality;
	}

}
