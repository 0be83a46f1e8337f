/*
 * Holds the state of one print job: a map of user job settings and an inner record of per-side
 * colour plane buffers with their lengths and monochrome print ranges. The constructor and
 * resetJobVars empty both parts. initJobImageDataInfo empties only the image data, so the settings
 * survive it. Cloning copies references only, so a clone shares its settings map and image record
 * with the original.
 */
package com.zebra.sdk.zxp.job.internal;

import com.zebra.sdk.common.card.enumerations.PrintType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZxpJobVariables implements Cloneable {

	public Map<String, String> jobSettings;			/* holds user configured jobControls per job */
	public JobImageData jobImageData;						/* holds the various pieces of job data */

	public ZxpJobVariables() {
		this.jobSettings = new LinkedHashMap<String, String>();
		this.jobImageData = new JobImageData();
		
		resetJobVars(); /* release the job variables; also initializes them */
	}
	/**
	 * For all ten plane buffers on both sides, clears the buffer, drops the reference and zeroes
	 * its length, then sets the mono positions to 0 and both mono print types to MonoK.
	 */
	private void clearJobImageDataInfo() /* internal */
	{
		// Buffer.clear only resets position and limit and does not wipe the bytes; setting the
		// field to null is what detaches the buffer from this object.
		if (this.jobImageData.frontYData != null) { ((Buffer) this.jobImageData.frontYData).clear(); this.jobImageData.frontYData = null; }
		this.jobImageData.frontYDataLen = 0;
		if (this.jobImageData.frontMData != null) { ((Buffer) this.jobImageData.frontMData).clear(); this.jobImageData.frontMData = null; }
		this.jobImageData.frontMDataLen = 0;
		if (this.jobImageData.frontCData != null) { ((Buffer) this.jobImageData.frontCData).clear(); this.jobImageData.frontCData = null; }
		this.jobImageData.frontCDataLen = 0;
		if (this.jobImageData.frontKData != null) { ((Buffer) this.jobImageData.frontKData).clear(); this.jobImageData.frontKData = null; }
		this.jobImageData.frontKDataLen = 0;
		if (this.jobImageData.frontOData != null) { ((Buffer) this.jobImageData.frontOData).clear(); this.jobImageData.frontOData = null; }
		this.jobImageData.frontODataLen = 0;
		if (this.jobImageData.backYData != null) { ((Buffer) this.jobImageData.backYData).clear(); this.jobImageData.backYData = null; }
		this.jobImageData.backYDataLen = 0;
		if (this.jobImageData.backMData != null) { ((Buffer) this.jobImageData.backMData).clear(); this.jobImageData.backMData = null; }
		this.jobImageData.backMDataLen = 0;
		if (this.jobImageData.backCData != null) { ((Buffer) this.jobImageData.backCData).clear(); this.jobImageData.backCData = null; }
		this.jobImageData.backCDataLen = 0;
		if (this.jobImageData.backKData != null) { ((Buffer) this.jobImageData.backKData).clear(); this.jobImageData.backKData = null; }
		this.jobImageData.backKDataLen = 0;
		if (this.jobImageData.backOData != null) { ((Buffer) this.jobImageData.backOData).clear(); this.jobImageData.backOData = null; }
		this.jobImageData.backODataLen = 0;
		this.jobImageData.frontMonoStartPos = 0;
		this.jobImageData.frontMonoEndPos = 0;
		this.jobImageData.backMonoStartPos = 0;
		this.jobImageData.backMonoEndPos = 0;
		this.jobImageData.frontMonoPrintType = PrintType.MonoK;
		this.jobImageData.backMonoPrintType = PrintType.MonoK;
	}
	private void clearJobVarsInfo() /* internal */
	{
		this.jobSettings.clear(); /* clear settings */
	}

	@Override
	public ZxpJobVariables clone() {
		try {
			// Object.clone is shallow: the copy points at the same jobSettings map and
			// jobImageData, so resetting either copy empties both.
			return (ZxpJobVariables) super.clone();
		} catch (Exception e) {
			// Because the class implements Cloneable, super.clone does not throw
			// CloneNotSupportedException here.
			return null;
		}
	}
	public void initJobImageDataInfo()
	{
		clearJobImageDataInfo();
	}
	public void resetJobVars()
	{
		clearJobVarsInfo();
		clearJobImageDataInfo();
	}

	/**
	 * Non-static inner class, so each instance is bound to an enclosing ZxpJobVariables; each Data
	 * buffer pairs with a Len field that is reset to 0 together with it.
	 */
	public class JobImageData implements Cloneable {

		PrintType frontMonoPrintType;
		int frontMonoStartPos;
		int frontMonoEndPos;

		PrintType backMonoPrintType;
		int backMonoStartPos;
		int backMonoEndPos;

		ByteBuffer frontYData;
		int frontYDataLen;
		ByteBuffer frontMData;
		int frontMDataLen;
		ByteBuffer frontCData;
		int frontCDataLen;
		ByteBuffer frontKData;
		int frontKDataLen;
		ByteBuffer frontOData;
		int frontODataLen;

		ByteBuffer backYData;
		int backYDataLen;
		ByteBuffer backMData;
		int backMDataLen;
		ByteBuffer backCData;
		int backCDataLen;
		ByteBuffer backKData;
		int backKDataLen;
		ByteBuffer backOData;
		int backODataLen;

		@Override
		public JobImageData clone() {
			try {
				// Also shallow: the copy shares the same ByteBuffer objects as the original.
				return (JobImageData) super.clone();
			} catch (Exception e) {
				return null;
			}
		}
	}
}
