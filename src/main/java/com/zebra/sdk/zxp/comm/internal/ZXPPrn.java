/*
 * Print job data of a card printer: the list of side images that ImageRaster reads and rewrites.
 */
package com.zebra.sdk.zxp.comm.internal;

import java.util.ArrayList;
import java.util.List;

public class ZXPPrn {

	public List<ZXPPrnGraphicsData> grData = new ArrayList<ZXPPrnGraphicsData>();
}
