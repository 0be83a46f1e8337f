/*
 * Turns a card image of 640 rows by 1024 columns into per-panel print data in
 * ZxpJobVariables.JobImageData. Each panel is mapped through a lookup table into levels, sharpened
 * and rescaled by enhance, corrected by the thermalSmear history model, then dithered by convertK
 * into bits for eight pulses per pixel and copied into that side's ByteBuffer. rasterize1 makes
 * the Yellow panel and optionally black, rasterize2 the Magenta, Cyan and Overlay panels, and
 * rasterizeKd, rasterizeKr and rasterizeO one panel each. All state is static: readProcessParams
 * must fill pp before any rasterize call, readLuts loads the tables on demand, and rasterize1 sets
 * wrinkle coefficients that rasterize2 reuses. In the auto black modes, findBarcode,
 * findTextRegions and removeLowContrastText split the image so each area gets its own settings;
 * halfToneMono and the convert helpers handle one-bit and gray formats.
 */
package com.zebra.sdk.zxp.job.internal;

import com.zebra.sdk.common.card.enumerations.CardSide;
import com.zebra.sdk.common.card.exceptions.ZebraCardException;
import com.zebra.sdk.common.card.utilities.internal.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;

/**
 * Every field and method is static, so the loaded tables, parameters and wrinkle coefficients are
 * shared by all callers in the process.
 */
public class Raster {
	/**
	 * Selects which of the five front/back buffer pairs in JobImageData convertK sizes its output
	 * from and writes into.
	 */
	private enum RibbonPanel {
		Yellow, Magenta, Cyan, Black, Overlay
	}

	/**
	 * getValue indexes pp and so the per-panel parameters; pp has N_PANEL_TYPES (18) slots, so
	 * only values below 18 can index it, and rasterizeKr maps eKauto (18) and eKautom (19) to
	 * other types before any lookup.
	 */
	public enum PanelTypes {
		eY(0),
		eM(1),
		eC(2),
		eKd(3),
		eK(4),
		eKdiff(5),
		eKhalf(6),
		eKp(7),
		eKtw(8),
		eO(9),
		eO2(10),
		eKt(11),
		eKm(12),
		eKdiffm(13),
		eKhalfm(14),
		eKpm(15),
		eKtm(16),
		eKwr(17),
		eKauto(18),
		eKautom(19);

		private final int value;

		PanelTypes(int value){
			this.value = value;
		}
		int getValue(){return value;}
	}

	/**
	 * Values 0 to 7 run clockwise from north and index RIndexTable and CIndexTable; clockwiseDir
	 * and oppositeDir do their arithmetic on these ints.
	 */
	private enum Direction {
		Dir_N(0), Dir_NE(1), Dir_E(2), Dir_SE(3), Dir_S(4), Dir_SW(5), Dir_W(6), Dir_NW(7);

		private final int value;

		Direction(int value){
			this.value = value;
		}
		int getValue() {return value;}
	}

	/**
	 * One bar found by findBarcode: column span Left..Right, row span Top..Bottom, and Space, the
	 * last column or row before the next bar, which ends the marked span for every bar but the
	 * last.
	 */
	private static class BAR {
		int Left, Right, Top, Bottom, Space;
	}

	/**
	 * Per-panel settings filled by readProcessParams in file order (scale, bias, sharp, noise,
	 * erosion, hgf, hlf, sgf, slf, spread, then kern); userScale and userBias are set only by
	 * resetUserScaleBiases and setUserScaleBias.
	 */
	private static class ProcessParams {
		double scale = 0.0, bias = 0.0, userScale=0.0, userBias=0.0, sharp = 0.0, noise = 0.0, erosion = 0.0, hgf = 0.0, hlf = 0.0,
				sgf = 0.0, slf = 0.0, spread = 0.0;
		/**
		 * One weight per tap of Rx/Cx; enhance drops zero weights on its fast interior path.
		 */
		double kern[] = new double[N_KERN_COEFF];
	}

	/**
	 * Side of the square window histogramRegion counts for each candidate pixel in
	 * findDynamicThreshold.
	 */
	private static final int HISTOSIZE = 16;
	private static final int KI = 32;
	/**
	 * findDynamicThreshold splits its histogram at NEAR_DARK / 4 = 16: values 0..15 are the dark
	 * bins, 16..63 the comparison bins.
	 */
	private static final int NEAR_DARK = 64;
	private static final int REGULAR = 8;
	private static final int SUB_PIXEL = 32;
	/**
	 * Used twice in findDynamicThreshold: only pixels below it are examined, and it is also the
	 * threshold level written for a pixel judged dark.
	 */
	private static final int VERY_DARK = 16;
	/**
	 * Defaults for the tunables below; readProcessParams overwrites each of them from the end of
	 * the parameter file.
	 */
	private static double DEFAULT_PARASITIC = 0.08;
	private static double DEFAULT_PIXELBLEND_UNSHARP_AMOUNT = 3.0;
	private static double DEFAULT_PIXELBLEND_UNSHARP_RADIUS = 4.0;

	private static double DEFAULT_WRINKLE_APPLIED_SCALE = 0.85;

	private static int DEFAULT_WRINKLE_DARK_THRESHOLD = 25;

	private static int DEFAULT_WRINKLE_SIZE_THRESHOLD = 250;
	private static double DEFAULT_WRINKLE_XFACTOR = 1.0;
	/**
	 * rasterize1 passes both to rasterizeKr; with printGrayScale false, pixels outside the barcode
	 * and low-contrast maps are zeroed before the dot-cell rendering.
	 */
	private static boolean DONT_PRINT_GRAY_SCALE = false;
	private static boolean DONT_USE_ADJ_PREV_METHOD = false;
	private static final int MIN_AVG_SURROUNDING_LEVEL = 60;
	/**
	 * Length of Rx, Cx and each kern array.
	 */
	private static final int N_KERN_COEFF = 13;
	/**
	 * Size of pp; readProcessParams reads at most this many panel blocks in each section.
	 */
	private static final int N_PANEL_TYPES = 18;
	/**
	 * Pulses per pixel in convertK and set_pixel; each pulse has its own 96-byte block inside a
	 * column's 768 bytes.
	 */
	private static final int N_PULSES = 8;
	private static final boolean NOT_MONO_PANEL = false;

	/**
	 * enhance limits the kernel sum to plus or minus this before adding the centre pixel and
	 * scaling.
	 */
	private static final double SHARP_CLIP = 64000.0;
	// convert panel enumerations to indicies
	private static final int yIndex = 0;
	private static final int mIndex = 1;
	private static final int cIndex = 2;
	private static final int kdIndex = 3;
	// wrinkle info
	private static float coeff_a;
	private static float coeff_b;

	/**
	 * Together with coeff_a, coeff_b, xf_X1, xf_Y1 and wrinkle_Mod this is set by rasterize1 from
	 * wrinkleScore and passed to applyLUT by both rasterize1 and rasterize2, so rasterize2 uses
	 * whatever the last rasterize1 call left here.
	 */
	private static float coeff_c;
	/**
	 * Four rows of 256 entries: rows 0 to 2 are read as triplets from the main LUT file, row 3
	 * from the Kd file; applyLUT indexes row panelId with the sample value.
	 */
	private static double[][] LUTS;
	private static double parasiticResistance = DEFAULT_PARASITIC;
	private static double pixelBlendUnsharpAmount = DEFAULT_PIXELBLEND_UNSHARP_AMOUNT;
	private static double pixelBlendUnsharpRadius = DEFAULT_PIXELBLEND_UNSHARP_RADIUS;
	/**
	 * These flags make readLuts load each file only once; setLutsFilenames clears them when a name
	 * changes. readProcParams does the same for readProcessParams and is never cleared.
	 */
	private static boolean readLuts = false;
	private static boolean readLutsKd = false;
	private static boolean readProcParams = false;

	private static double wrinkleAppliedScale = DEFAULT_WRINKLE_APPLIED_SCALE;

	private static double wrinkleXfactor = DEFAULT_WRINKLE_XFACTOR;

	private static boolean wrinkle_Mod = true;
	private static float xf_X1;
	private static float xf_Y1;
	private static double wrinkleDarkThreshold = DEFAULT_WRINKLE_DARK_THRESHOLD;
	private static double wrinkleSizeThreshold = DEFAULT_WRINKLE_SIZE_THRESHOLD;

	// row and column offsets of the sharpening kernel taps
	private static int[] Rx = {0, 0, -1, 1, 0, 0, 0, 0, 0, 1, -1, 1, -1};
	private static int[] Cx = {0, -1, 0, 0, 1, 2, 3, 4, 5, -1, -1, 1, 1};

	/**
	 * Resource names; readLuts and readProcessParams look a name up first as /resources/<name> on
	 * the classpath, then in a resources folder beside the jar.
	 */
	protected static String DEFAULT_PARAMS_FILENAME = "ProcessParams.txt";
	protected static String DEFAULT_LUTS_FILENAME = "LUTS.txt";
	protected static String DEFAULT_LUTSKD_FILENAME = "LUTSKD.txt";
	protected static String LUTS_2_FILENAME = "LUTS2.txt";

	protected static String PQ_NORMAL_PROCESS_PARAMS_FILE_NAME = "ProcessParamsN.txt";
	protected static String PQ_NORMAL_LUTS_FILE_NAME = "LUTSN.txt";

	protected static String PQ_SLOW_PROCESS_PARAMS_FILE_NAME = "ProcessParamsQ.txt";
	protected static String PQ_SLOW_LUTS_FILE_NAME = "LUTSQ.txt";

	/**
	 * The names readLuts loads; changed only through setLutsFilenames.
	 */
	private static String currentLutsFilename = "";
	private static String currentLutsKdFilename = "";
	/**
	 * 16 by 16 table indexed [row & 15][col & 15] in convertK, where its entry times kfact / 128
	 * is added before quantising, so the pattern repeats every 16 rows and columns.
	 */
	private static final int[][] mtmDefNoiseMaskTbl = {
			{ 1, 235, 59, 219, 15 , 231, 55, 215, 2, 232, 56, 216, 12, 228, 52, 212},
			{ 129, 65, 187, 123, 143 , 79, 183, 119, 130, 66, 184, 120, 140, 76, 180, 116,},
			{ 33, 193, 17, 251, 47 , 207, 31, 247, 34, 194, 18, 248, 44, 204, 28, 244,},
			{ 161, 97, 145, 81, 175 , 111, 159, 95, 162, 98, 146, 82, 172, 108, 156, 92,},
			{ 9, 225, 49, 209, 5 , 239, 63, 223, 10, 226, 50, 210, 6, 236, 60, 220,},
			{ 137, 73, 177, 113, 133 , 69, 191, 127, 138, 74, 178, 114, 134, 70, 188, 124,},
			{ 41, 201, 25, 241, 37 , 197, 21, 255, 42, 202, 26, 242, 38, 198, 22, 252,},
			{ 169, 105, 153, 89, 165 , 101, 149, 85, 170, 106, 154, 90, 166, 102, 150, 86,},
			{ 3, 233, 57, 217, 13 , 229, 53, 213, 0, 234, 58, 218, 14, 230, 54, 214,},
			{ 131, 67, 185, 121, 141 , 77, 181, 117, 128, 64, 186, 122, 142, 78, 182, 118,},
			{ 35, 195, 19, 249, 45 , 205, 29, 245, 32, 192, 16, 250, 46, 206, 30, 246,},
			{ 163, 99, 147, 83, 173 , 109, 157, 93, 160, 96, 144, 80, 174, 110, 158, 94,},
			{ 11, 227, 51, 211, 7 , 237, 61, 221, 8, 224, 48, 208, 4, 238, 62, 222,},
			{ 139, 75, 179, 115, 135 , 71, 189, 125, 136, 72, 176, 112, 132, 68, 190, 126,},
			{ 43, 203, 27, 243, 39 , 199, 23, 253, 40, 200, 24, 240, 36, 196, 20, 254,},
			{ 171, 107, 155, 91, 167 , 103, 151, 87, 168, 104, 152, 88, 164, 100, 148, 84}};

	/**
	 * imageHalfTone ANDs a destination byte with BIT[col % 8] or ORs in its complement to write a
	 * pixel.
	 */
	private static byte[] BIT ={ (byte)0x7F,(byte)0xBF,(byte)0xDF,(byte)0xEF, (byte)0xF7, (byte)0xFB,(byte)0xFD,(byte)0xFE };
	/**
	 * 8 by 8 threshold tile indexed [col % 8][row % 8]; imageHalfTone compares gray with the
	 * unsigned entry.
	 */
	private static byte[][] dot_8x8_45 = {
			{(byte)0x97,(byte)0xA7,(byte)0x9F,(byte)0x87,(byte)0x6F,(byte)0x5F,(byte)0x67,(byte)0x7F},
			{(byte)0xDF,(byte)0xE7,(byte)0xEF,(byte)0xB7,(byte)0x27,(byte)0x1F,(byte)0x17,(byte)0x4F},
			{(byte)0xD7,(byte)0xFF,(byte)0xF7,(byte)0xAF,(byte)0x2F, (byte)0x07,(byte)0x0f, (byte)0x57 },
			{(byte)0xBf,(byte)0xCF, (byte)0xC7,(byte)0x8F, (byte)0x47,(byte)0x37, (byte)0x3F,(byte)0x77},
			{(byte)0x6F,(byte)0x5F,(byte)0x67,(byte)0x7F, (byte)0x97,(byte)0xA7, (byte)0x9F, (byte)0x87},
			{(byte)0x27,(byte)0x1F,(byte)0x17,(byte)0x4F, (byte)0xDF,(byte)0xE7, (byte)0xEF,(byte)0xB7},
			{(byte)0x2F,(byte)0x07,(byte)0x0f,(byte)0x57, (byte)0xD7, (byte)0xFF, (byte)0xF7,(byte)0xAF},
			{(byte)0x47,(byte)0x37,(byte)0x3F,(byte)0x77, (byte)0xBF,(byte)0xCF, (byte)0xC7, (byte)0x8F},
	};
	/**
	 * Null until readProcessParams; the rasterize methods index it without a check, so that call
	 * must come first.
	 */
	private static ProcessParams[] pp = null;

	/**
	 * Bar-search limits for findBarcode; MinLength also ends the loops in findVerticalBar and
	 * findHorizontalBar after one measurement while it is not negative.
	 */
	private static int MinLength = 30;
	private static int MinThickness = 1;
	private static int MinBars = 10;
	private static int MaxWhiteBarWidth = 50;

	private static double MinBarRatio = 3.5;
	private static int MaxBars = 1000;

	/**
	 * findBarcode tiles the image into NROWH by NCOLH blocks of 1024 / NCOLH = 128 pixels, which
	 * covers 640 by 1024 exactly; MAX_HIST is the number of run-length bins in doHistogram.
	 */
	private static int MAX_HIST = 30;
	private static int NCOLH = 8;
	private static int NROWH = 5;

	/**
	 * Width of the band beyond each side that expandToColor requires to be one value before that
	 * side stops growing.
	 */
	private static int NWHITE = 10;
	/**
	 * Row and column steps for Direction values 0 to 7, from N clockwise to NW.
	 */
	private static int[] RIndexTable = { -1, -1, 0, 1, 1, 1, 0, -1};
	private static int[] CIndexTable = { 0, 1, 1, 1, 0, -1, -1, -1};

	/*********************************************************
	*
	* Support Functions for Rasterization Design
	*
	*********************************************************/

	private static int []pulses = new int[N_PULSES];

	/**
	 * Writes the neighbour one step in direction Dir into NextRow[0] and NextCol[0]; the
	 * one-element arrays act as out parameters. Example: Dir 3 (SE) from (5, 5) gives (6, 6).
	 */
	private static void advanceDir (int Dir, int Row, int Col, int []NextRow, int []NextCol) {
   		NextRow[0] = Row + RIndexTable[Dir];
   		NextCol[0] = Col + CIndexTable[Dir];
	}


	//
	// inverts the raw 8 bit samples of one plane into 14 bit ink levels
	//
	private static void applyDefaultLUT(byte[] ip, short[] op, int offset, boolean mono) {
		int row, col;
		int i;

		// Output runs 0 to 16320: sample 0 becomes 255 << 6 = 16320, 255 becomes 0 and 128 becomes
		// 127 << 6 = 8128. In mono mode ip has one byte per pixel read at i + offset, otherwise
		// three per pixel read at i * 3 + offset.
		for (row = 0; row < 640; row++)
			for (col = 0; col < 1024; col++) {
				i = (row << 10) + col;
				op[i] = (short) ((255 - (0xff & ip[mono ? i + offset : i * 3 + offset])) << 6);
			}
	}

	/**
	 * Maps one plane of ip, chosen by planeOffset as in applyDefaultLUT, through LUTS[panelId];
	 * with useQuadratic, samples below coeff_xf_x1 are first bent by the quadratic a·v² + b·v + c
	 * and never index below coeff_xf_y1.
	 */
	private static void applyLUT(byte[] ip, short[] op, int planeOffset, int panelId, boolean mono,float coeff_a,float coeff_b,float coeff_c,float coeff_xf_y1,float coeff_xf_x1,boolean useQuadratic) {
		int row, col, i;
		int v;
		float t;
		int pi;

		for (row = 0; row < 640; row++) {
			for (col = 0; col < 1024; col++) {
				i = (row << 10) + col;
				pi = mono ? i + planeOffset : i * 3 + planeOffset;
				
				// With the defaults rasterize1 computes y1 = 0.15·255 + 0.5 = 38.75, x1 = 77.5, a
				// = 38.75 / 77.5², b = 0 and c = 38.75; then v = 0 indexes entry 38 and v = 77
				// about 77, so dark samples are lifted and the curve meets the plain lookup at x1.
				if (useQuadratic){
					v = ip[pi] & 0xFF;
					t = (v*coeff_a+coeff_b)*v+coeff_c;
					if (v < coeff_xf_x1) {
						// Truncating t picks the entry; results at or below coeff_xf_y1 use the
						// entry at (int) coeff_xf_y1 instead.
						if (t>coeff_xf_y1) op[i] = (short) LUTS[panelId][(int) t];
						else op[i] = (short) LUTS[panelId][(int)coeff_xf_y1];
					} else op[i] = (short) LUTS[panelId][v];
				} else op[i] = (short) LUTS[panelId][(ip[pi] & 0xff)];
			}
		}
	}

	private static void blurImage16(short[] I, short[] F) {
		int irow, jcol;
		short[] op = F;
		short[] ip = I;
		int v;

		for (irow = 0; irow < 640; irow++) {
			for (jcol = 0; jcol < 1024; jcol++) {
				if (irow > 0 && jcol > 0 && irow < 640 - 1 && jcol < 1024 - 1) {
					// irow - 1 << 10 parses as (irow - 1) << 10 because + and - bind tighter than
					// <<, so each term reads the row above or below.
					v = ip[(irow - 1 << 10) + jcol]*2         +
							ip[(irow-1<<10)+jcol-1]+ip[(irow-1<<10)+jcol+1] +
							ip[(irow<<10)+jcol-1]*2+ip[(irow<<10)+jcol]*4+
							ip[(irow<<10)+jcol+1]*2                      +
							ip[(irow+1<<10)+jcol]*2+
							ip[(irow+1<<10)+jcol-1]+ip[(irow+1<<10)+jcol+1];
					op[(irow<<10)+jcol] = (short) (v / 16);
				} else op[(irow<<10)+jcol] = ip[(irow<<10)+jcol];
			}
		}
	}

	/**
	 * Traces the outline of the set region in bMap that holds (Row, Col), marking each boundary
	 * pixel through contrast; removeLowContrastText passes a grid with a clear one-pixel border,
	 * which keeps every traced pixel off the edge so the neighbour reads stay in range.
	 */
	private static void checkBoundary(boolean []bMap, int Row, int Col, byte []ip, int nRow, int nCol,boolean []fMapRaster,byte[] op,boolean monoPanel) {

		boolean First;
		int smoothness, iter;
		int TestRow, TestCol;
		int TestDir;
		int RootRow, RootCol;
		int RefRow, RefCol, RefDir = -1;
		int NextRow[] = new int[1], NextCol[] = new int[1];

		// The search starts pointing SW: the opposite of N is S (4), and one step clockwise gives
		// 5.
		TestDir = clockwiseDir (oppositeDir (Direction.Dir_N.getValue()));
		First = true;
		smoothness = 0;

		NextRow[0] = NextCol[0] = 0;
		advanceDir (TestDir, Row, Col, NextRow, NextCol);
		TestRow = NextRow[0];
		RootRow = Row;
		TestCol = NextCol[0];
		RootCol = Col;
		RefRow = RefCol = -1;

		iter = 0;
		do {
			// On a hit that pixel becomes the new root and the search restarts one step clockwise
			// from the direction pointing back at the old root; the first hit and its direction
			// are kept as the stop condition.
			if (bMap[TestRow*nCol+TestCol]) {
				if (First) {
					RefRow = TestRow;
					RefCol = TestCol;
					RefDir = TestDir;
					First = false;
				}
				contrast(TestRow, TestCol, ip,bMap,nRow,nCol,fMapRaster,op,monoPanel,0,0);
				// Adds iter - 3 per move, where iter is the number of misses since the previous
				// hit, so wide turns raise smoothness and tight ones lower it.
				smoothness += (iter - 3);
				TestDir = clockwiseDir (oppositeDir(TestDir));
				RootRow = TestRow;
				RootCol = TestCol;
				iter = 0;
			} else {
				TestDir = clockwiseDir (TestDir);
				iter++;
			}
			NextRow[0] = TestRow;
			NextCol[0] = TestCol;
			advanceDir (TestDir, RootRow, RootCol, NextRow, NextCol);
			TestRow = NextRow[0];
			TestCol = NextCol[0];

		} while (!(TestRow == RefRow && TestCol == RefCol && TestDir == RefDir) && iter < 9);
		// iter reaches 9 only when a whole turn around the root found no set neighbour, so an
		// isolated pixel is marked itself; a non-negative smoothness then sends the start pixel on
		// to checkBoundaryForValidity.
		if (iter == 9) contrast(Row, Col, ip,bMap, nRow, nCol,fMapRaster,op,monoPanel,0,0);
		if (smoothness >= 0) checkBoundaryForValidity (Row, Col, ip,bMap, nRow, nCol,fMapRaster,op,monoPanel,0,0);
	}

	/**
	 * Clears in bMap the set pixels reachable from (Row, Col), using the LinkedList as a stack;
	 * each popped point steps through its eight neighbours clockwise from east, and each set
	 * neighbour is cleared as soon as it is found.
	 */
	private static void checkBoundaryForValidity(int Row, int Col, byte[] ip,boolean[] bMap, int nRow, int nCol, boolean[] fMapRaster, byte[] op, boolean monoPanel, int hist1, int hist2) {
		class MPOINT {
			int r = 0;
			int c = 0;

			MPOINT copy() {
				MPOINT q = new MPOINT();
				q.r = r;
				q.c = c;
				return q;
			}
		}
		LinkedList<MPOINT> plist = new LinkedList<MPOINT>();
		MPOINT p = null;

		if (hist1 != 0 && hist2/hist1 > MIN_AVG_SURROUNDING_LEVEL)
		return;

		p = new MPOINT();
		p.r = Row;
		p.c = Col;
		plist.addLast(p);
		bMap[p.r * nCol + p.c] = false;

		while (!plist.isEmpty()) {
			p = plist.removeLast();
			//right
			p.c = p.c + 1;
			if (bMap[p.r * nCol + p.c]) {
				plist.addLast(p.copy());
				bMap[p.r * nCol + p.c] = false;
			}
			//down
			p.r = p.r + 1;
			if (bMap[p.r * nCol + p.c]) {
				plist.addLast(p.copy());
				bMap[p.r * nCol + p.c] = false;
			}
			//left
			p.c = p.c - 1;
			if (bMap[p.r * nCol + p.c]) {
				plist.addLast(p.copy());
				bMap[p.r * nCol + p.c] = false;
			}
			//left
			p.c = p.c - 1;
			if (bMap[p.r * nCol + p.c]) {
				plist.addLast(p.copy());
				bMap[p.r * nCol + p.c] = false;
			}
			// up
			p.r = p.r - 1;
			if (bMap[p.r * nCol + p.c]) {
				plist.addLast(p.copy());
				bMap[p.r * nCol + p.c] = false;
			}
			// up
			p.r = p.r - 1;
			if (bMap[p.r * nCol + p.c]) {
				plist.addLast(p.copy());
				bMap[p.r * nCol + p.c] = false;
			}
			// right
			p.c = p.c + 1;
			if (bMap[p.r * nCol + p.c]) {
				plist.addLast(p.copy());
				bMap[p.r * nCol + p.c] = false;
			}
			// right
			p.c = p.c + 1;
			if (bMap[p.r * nCol + p.c]) {
				plist.addLast(p.copy());
				bMap[p.r * nCol + p.c] = false;
			}
		}
	}

	/**
	 * Returns true when every in-image cell of the inclusive rectangle equals cmp; cells outside
	 * 640 by 1024 are skipped, so a rectangle wholly off the image returns true, which is what
	 * stops expandToColor at the edges.
	 */
	private static boolean checkRectAllColor(boolean[] DMap, int colStart, int colEnd, int rowStart, int rowEnd, boolean cmp) {
		for (int col = colStart; col <= colEnd; col++)
			for (int row = rowStart; row <= rowEnd; row++) {
				if (row >= 640 || row < 0 || col >= 1024 || col < 0) continue;
				if (DMap[(row << 10) + col] != cmp)
				return false;
			}
		return true;
	}

	/**
	 * Clamps v into lo..hi and narrows to byte; clamp(0, 300, 255) gives 255, stored as byte -1.
	 */
	private static byte clamp(int lo, int v, int hi) {
		return (byte) (((v) <= lo) ? lo : (((v) <= hi) ? (v) : hi));
	}

	/**
	 * Next Direction value clockwise; 7 (NW) wraps to 0 (N).
	 */
	private static int clockwiseDir (int Dir) {
   		return (Dir == Direction.Dir_NW.getValue()) ? Direction.Dir_N.getValue() : Dir + 1;
	}

	/**
	 * Applies a power curve to the unsigned value of cc: a positive contrast uses exponent (255 -
	 * contrast·180/100) / 255, a negative one scales by 230 with exponent 255 / (255 +
	 * contrast·255/100), -100 gives 0 and 0 returns the value. Example: contrast 50 and cc 128
	 * give 255·(128 / 255.5)^0.647, about 163.
	 */
	private static byte contrast(int cc,int contrast) {
		int cc1 = cc & 0xff;
		// A contrast above 256 has its upper 16 bits set, which makes it negative.
		if (contrast > 256) contrast |= 0xffff0000;
		cc1 = clamp(0, cc1, 255);
		double v = 0;
		if(contrast != 0) {
			if(contrast > 0) {
				v = 255.0 * Math.pow((cc1) / (255.5), (255 - contrast * 180 / 100)/ 255.0);
			}
			else {
				int scaled = contrast * 255 / 100;
				if (contrast == -100)
					v = 0.0;
				else v = 230.0 * Math.pow((cc1) / (255.1), 255.0 / (255.0 + scaled));
			}
		}
		else{
			v = cc1;
		}
		return (byte) v;
	}

	/**
	 * Marks (Row, Col) in fMapRaster; the neighbour scan reads the eight adjacent cells without
	 * bounds checks and the four cells two steps away only inside nRow by nCol, so the pixel must
	 * not lie on the grid's outer edge.
	 */
	private static void contrast(int Row, int Col, byte[] ip,boolean[] bMap,int nRow, int nCol,boolean []fMapRaster, byte[] op,boolean monoPanel,int hist1,int hist2) {
		int max_i = 0;
		int bg_i = (Row + 1)*nCol+Col+1;
		if ((!bMap[bg_i]) && (ip[bg_i] > max_i)) max_i = ip[bg_i];
		bg_i = Row*nCol+Col+1;
		if ((!bMap[bg_i]) && (ip[bg_i] > max_i)) max_i = ip[bg_i];
		bg_i = (Row-1)*nCol+Col+1;
		if ((!bMap[bg_i]) && (ip[bg_i] > max_i)) max_i = ip[bg_i];
		bg_i = (Row+1)*nCol+Col;
		if ((!bMap[bg_i]) && ip[bg_i] > max_i) max_i = ip[bg_i];
		bg_i = (Row-1)*nCol+Col;
		if ((!bMap[bg_i]) && ip[bg_i] > max_i) max_i = ip[bg_i];
		bg_i = (Row+1)*nCol+Col-1;
		if (!bMap[bg_i] && ip[bg_i] > max_i) max_i = ip[bg_i];
		bg_i = Row*nCol+Col-1;
		if (!bMap[bg_i] && ip[bg_i] > max_i) max_i = ip[bg_i];
		bg_i = (Row-1)*nCol+Col-1;
		if (!bMap[bg_i] && ip[bg_i] > max_i) max_i = ip[bg_i];

		bg_i = (Row-2)*nCol+Col;
		if (Row-2>=0) {
		if (!bMap[bg_i] && ip[bg_i] > max_i) max_i = ip[bg_i];
		}
		bg_i = (Row+2)*nCol+Col;
		if (Row+2<nRow) {
		if (!bMap[bg_i]) {
			if ((ip[bg_i]) > max_i) max_i = ip[bg_i];
		}
		}
		bg_i = (Row*nCol+Col+2);
		if (Col+2<nCol) {
		if (!bMap[bg_i]) {
			if ((ip[bg_i]) > max_i) max_i =ip[bg_i];
		}
		}
		bg_i = (Row*nCol+Col-2);
		if (Col-2>=0) {
		if (!bMap[bg_i]) {
			if ((ip[bg_i]) > max_i) max_i = ip[bg_i];
		}
		}

		fMapRaster[Row*nCol+Col] = true;

		// mark the traced pixel red in the color image
		if (monoPanel && op != null){
			// (Row - 1, Col - 1) maps padded coordinates back to the unpadded image of width nCol
			// - 2, three bytes per pixel.
			int co = ((Row-1)*(nCol-2) + (Col-1))*3;
			op[co+0] =(byte) 255 ;
			op[co+1] =(byte) 0;
			op[co+2] =(byte) 0;
		}

	}

	/**
	 * Expands each input byte into eight output bytes, most significant bit first: without mono a
	 * set bit becomes 0 and a clear bit 0xFF, with mono the reverse. Example: 0xA0 without mono
	 * gives 0, FF, 0, FF, FF, FF, FF, FF.
	 */
	protected static byte[] convert1BppTo1Byte(byte[] bytes, boolean mono) {
		int index = 0;
		// Allocated before the try, so a null input throws NullPointerException instead of
		// returning null.
		byte[] byteExpanded = new byte[bytes.length << 3];
		int i = 0;
		try {
			for (i = 0; i < bytes.length; i++) {
				if (!mono) {
					byteExpanded[index] = (byte) (((bytes[i] & 0x80) == 0x80) ? 0 : 0xFF);

					byteExpanded[index + 1] = (byte) (((bytes[i] & (byte) 0x40) == 0x40) ? 0 : 0xFF);

					byteExpanded[index + 2] = (byte) (((bytes[i] & (byte) 0x20) == 0x20) ? 0 : 0xFF);

					byteExpanded[index + 3] = (byte) (((bytes[i] & (byte) 0x10) == 0x10) ? 0 : 0xFF);

					byteExpanded[index + 4] = (byte) (((bytes[i] & (byte) 0x08) == 0x08) ? 0 : 0xFF);

					byteExpanded[index + 5] = (byte) (((bytes[i] & (byte) 0x04) == 0x04) ? 0 : 0xFF);

					byteExpanded[index + 6] = (byte) (((bytes[i] & (byte) 0x02) == 0x02) ? 0 : 0xFF);

					byteExpanded[index + 7] = (byte) (((bytes[i] & (byte) 0x01) == 0x01) ? 0 : 0xFF);
				} else {
					byteExpanded[index] = (byte) (((bytes[i] & 0x80) == 0x80) ? 0xFF : 0);

					byteExpanded[index + 1] = (byte) (((bytes[i] & (byte) 0x40) == 0x40) ? 0xFF : 0);

					byteExpanded[index + 2] = (byte) (((bytes[i] & (byte) 0x20) == 0x20) ? 0xFF : 0);

					byteExpanded[index + 3] = (byte) (((bytes[i] & (byte) 0x10) == 0x10) ? 0xFF : 0);

					byteExpanded[index + 4] = (byte) (((bytes[i] & (byte) 0x08) == 0x08) ? 0xFF : 0);

					byteExpanded[index + 5] = (byte) (((bytes[i] & (byte) 0x04) == 0x04) ? 0xFF : 0);

					byteExpanded[index + 6] = (byte) (((bytes[i] & (byte) 0x02) == 0x02) ? 0xFF : 0);

					byteExpanded[index + 7] = (byte) (((bytes[i] & (byte) 0x01) == 0x01) ? 0xFF : 0);
				}

				index += 8;
			}
			return byteExpanded;

		} catch (Exception e1) {
			return null;
		}
	}

	/**
	 * Copies each gray byte into three consecutive bytes; the input is width·height bytes with no
	 * row padding, the output width·height·3. The do/while(false) body runs once.
	 */
	protected static byte[] convert8BppTo24Bpp(byte[] bytes1, int width, int height) {
		do {
			byte[] bytes = new byte[width * height * 3];
			for (int row = 0; row < height; row++)
			for (int col = 0; col < width; col++) {
				int index = row * width + col;
				bytes[index * 3] = bytes1[index];
				bytes[index * 3 + 1] = bytes1[index];
				bytes[index * 3 + 2] = bytes1[index];
			}
			return bytes;
		} while (false);
	}

	/**
	 * Dithers one 640 by 1024 plane of levels into 7-bit values, sets one bit per firing pulse
	 * through set_pixel, stores a correction word per pulse and column, and copies the result into
	 * the panel's buffer for the side. op is changed in place by the error diffusion.
	 */
	private static boolean convertK(CardSide surface, short[] op, ZxpJobVariables.JobImageData jid, RibbonPanel pType, int kfact,
									int dotsize) {
		byte[] rgn;
		ByteBuffer target;
		int row, col, i, pulseCt;
		int rgninc;
		int regin;
		short value, level;
		int error_value;
		boolean ok = false;

		// The output array takes the capacity of the target buffer, which the rasterize methods
		// allocate as 786432 = 1024 columns × 8 pulses × 96 bytes.
		switch (pType) {
			case Yellow:
			rgninc = ((surface == CardSide.Front) ? jid.frontYData : jid.backYData).capacity();
			break;
			case Magenta:
			rgninc = ((surface == CardSide.Front) ? jid.frontMData : jid.backMData).capacity();
			break;
			case Cyan:
			rgninc = ((surface == CardSide.Front) ? jid.frontCData : jid.backCData).capacity();
			break;
			case Black:
			rgninc = ((surface == CardSide.Front) ? jid.frontKData : jid.backKData).capacity();
			break;
			case Overlay:
			rgninc = ((surface == CardSide.Front) ? jid.frontOData : jid.backOData).capacity();
			break;
			default:
			rgninc = 0;
			break;
		}
		rgn = new byte[rgninc];

		// Columns are the outer loop and rows the inner one, so a pixel's unprocessed neighbours
		// are the next row of the same column and the next column.
		for (col = 0; col < 1024; col++) {
			// pulses is a shared static array; zeroing it here makes its counts per column.
			for (int x = 0; x < pulses.length; x++)	pulses[x] = 0;
			for (row = 0; row < 640; row++) {
				i = (row << 10) + col;
				// Adds mtmDefNoiseMaskTbl[row & 15][col & 15]·kfact / 128 - kfact as dither noise;
				// kfact is the panel's noise parameter truncated to int.
				value = (short) (op[i] + (mtmDefNoiseMaskTbl[(row & 0x0f)][(col & 0x0f)] * kfact / 128)
						- kfact);
				if (value >= 16319) value = 16319;
				if (value < 0) value = 0;
				// Rounds to the nearest multiple of 128: 16319 gives (16319 + 64) / 128 = 127, so
				// level stays within 0..127 and fits the seven bits set_pixel tests.
				level = (short) ((value + 64) / 128);
				// diffuse the quantization error to the neighbours
				if (row < 640 - 1 && col < 1024 - 1 && row > 0) {
					// Example: value 200 gives level 2 and error 200 - 256 = -56, so the pixel
					// below gets -56·7/16 = -24 (integer division truncates toward zero), the next
					// column -17, the previous row's next column -10 and the diagonal -3. The
					// first and last rows and the last column skip diffusion.
					error_value = (short) (value - (level << 7));
					op[i + (1 << 10)] += (error_value * 7 / 16);
					op[i - (1 << 10) + 1] += (error_value * 3 / 16);
					op[i + 1] += (error_value * 5 / 16);
					op[i + (1 << 10) + 1] += (error_value / 16);
				}
				ok = set_pixel(rgn, dotsize, row, col, level, pulses);
				if (!ok) break;
				ok = true;
			}
			if (!ok) break;
			for (pulseCt = 0; pulseCt < N_PULSES; pulseCt++) {
				// perc is the share of the column's 640 pixels that did not fire this pulse; with
				// the default parasiticResistance 0.08, a pulse fired by no pixel gets (1 -
				// 0.08)·65535, about 60292, and one fired by all 640 gets 65535.
				float perc = (640 - pulses[pulseCt]) / 640.0F;
				error_value = (int) ((1.0F - perc * (float) parasiticResistance) * 65535.0F);
				// Each column owns 768 bytes from (1023 - col)·768, so columns are stored right to
				// left; the word goes big-endian into the first two bytes of the pulse's 96-byte
				// block, which set_pixel never writes.
				regin = ((1024 - 1 - col) << 3) + pulseCt;
				regin *= 96;
				rgn[regin + 0] = (byte) (((error_value & 0xffff) >> 8) & 0xff);
				rgn[regin + 1] = (byte) (((error_value & 0xff)) & 0xff);
			}
			ok = true;
		}

		switch (pType) {
			case Yellow : target = (surface == CardSide.Front) ? jid.frontYData : jid.backYData; break;
			case Magenta : target = (surface == CardSide.Front) ? jid.frontMData : jid.backMData; break;
			case Cyan : target = (surface == CardSide.Front) ? jid.frontCData : jid.backCData; break;
			case Black : target = (surface == CardSide.Front) ? jid.frontKData : jid.backKData; break;
			case Overlay : target = (surface == CardSide.Front) ? jid.frontOData : jid.backOData; break;
			default : return ok;
		}
		// put copies rgn from the buffer's current position and advances it.
		target.put(rgn);

		return ok;
	}

	/**
	 * Measures stair-step structure in the nRows by nCols block at (r, c): histo[k] counts runs of
	 * length k ending at edges that continue straight in the two rows above or columns to the
	 * left, st counts diagonal corners, and the result is the largest of histo[1..9], or 0 when
	 * histo[0] reaches 200 or st reaches 8. Every read stays inside the block with row stride
	 * 1024, so the block must lie within the image.
	 */
	private static int doHistogram(boolean []fMapRaster,int r, int c, int nRows, int nCols, int []histo) {
		int max;                    // largest bin
		int val;                    // temp for bin (value) in histo
		int count;                  // run length since the last transition
		int st;                     // count of stair-step corners
		int er = r + nRows;
		int ec = c + nCols;
		boolean now, next;

		max = 0;                    // initialize max
		for (int i = 0; i < MAX_HIST; i++) {
			histo[i] = 0;
		}

		// scan along rows
		for (int sr = r + 2; sr < er; sr++) {
			int rowBase = sr << 10;
			now = fMapRaster[rowBase + c];
			count = 0;
			for (int sc = c + 1; sc < ec; sc++) {
				next = fMapRaster[rowBase + sc];
				if (now != next) {
					int above = (sr - 1) << 10;
					if (now == fMapRaster[above + sc - 1] && now != fMapRaster[above + sc]) {
						int above2 = (sr - 2) << 10;
						if (now == fMapRaster[above2 + sc - 1] && now != fMapRaster[above2 + sc] && count < MAX_HIST) {
							histo[count]++;
						}
					}
					count = 0;
					now = next;
				} else count++;
			}
		}

		// scan along columns
		for (int sc = c + 2; sc < ec; sc++) {
			now = fMapRaster[(r << 10) + sc];
			count = 0;
			for (int sr = r + 1; sr < er; sr++) {
				int idx = (sr << 10) + sc;
				next = fMapRaster[idx];
				if (now != next) {
					int above = (sr - 1) << 10;
					if (now == fMapRaster[above + sc - 1] && now != fMapRaster[idx - 1] && now == fMapRaster[above + sc - 2]) {
						if (now != fMapRaster[idx - 2] && count < MAX_HIST) histo[count]++;
					}
					// Unlike the row scan, every column run is counted here, and runs ending at a
					// straight edge are counted twice.
					if (count < MAX_HIST)	histo[count]++;
					count = 0;
					now = next;
				} else count++;
			}
		}

		// st counts transitions matching the diagonal patterns below; 8 or more of them make the
		// method return 0.
		st = 0;
		for (int sc = c + 2; sc < ec - 3; sc++) {
			for (int sr = r + 2; sr < er - 2; sr++) {
				int rowBase = sr << 10;
				now = fMapRaster[rowBase + sc];
				next = fMapRaster[rowBase + sc + 1];
				if (now != next) {
					int above = (sr - 1) << 10;
					boolean aboveLeft = fMapRaster[above + sc - 1];
					if (aboveLeft != fMapRaster[above + sc]) {
						int above2 = (sr - 2) << 10;
						boolean above2Left = fMapRaster[above2 + sc - 2];
						if (above2Left != fMapRaster[above2 + sc - 1] && now == aboveLeft && now == above2Left) ++st;
					}
				}
				if (now != next) {
					int above = (sr - 1) << 10;
					boolean aboveRight = fMapRaster[above + sc + 1];
					if (aboveRight != fMapRaster[above + sc + 2]) {
						int above2 = (sr - 2) << 10;
						if (fMapRaster[above2 + sc + 2] != fMapRaster[above2 + sc + 3]
								&& now == fMapRaster[((sr + 1) << 10) + sc + 1]
								&& now == fMapRaster[((sr + 2) << 10) + sc + 2]) ++st;
					}
				}
			}
		}

		// Bin 0 is left out of the maximum; e.g. histo[0] of 150, st of 3 and bins 1..9 peaking at
		// 420 return 420.
		if (histo[0] < 200 && st < 8) {
			for (count = 1; count < 10; ++count) {
				val = histo[count];
				if (val > max) max = val;
			}
		}
		return max;
	}

	/**
	 * Sharpens and rescales a plane: j is the sum of kern·sharp over the taps at Rx/Cx, clipped to
	 * ±SHARP_CLIP, and the output is (j + pixel)·Fscale + Fbias clamped to ±32767.
	 */
	private static void enhance(short []Raster,short []Enhan,PanelTypes ePanel)
	{
	// stack kernel X,Y values and coeffs
	double ec[] = new double[N_KERN_COEFF];
	int em[] = new  int[N_KERN_COEFF];
	int r, c;
	int	index, ki, i, ii;
	int l, li, lin;
	double j;
	int jj;
	int t;
	double Fscale, Fbias, sharp;

	// Fscale = scale·userScale; Fbias adds userBias scaled by scale and 0x3fff (16383) to
	// bias·0x40 (64). Example: scale 1, userScale 1, bias 0 and userBias 0.1 give Fbias 1638.3, so
	// a pixel of 8000 with j = 0 becomes 9638.
	Fscale = pp[ePanel.getValue()].scale * pp[ePanel.getValue()].userScale;
	Fbias = (pp[ePanel.getValue()].scale * pp[ePanel.getValue()].userBias * 0x3fff)
			+ (pp[ePanel.getValue()].bias * 0x40);
	// scale kernel coefficients and store
	sharp = pp[ePanel.getValue()].sharp;
	// Keeps only non-zero taps, each with its offset precomputed as (row << 10) + col, so the
	// interior loop is one indexed multiply-add per tap.
	for (i = 0, ki = 0; i < N_KERN_COEFF; i++) {
		if (pp[ePanel.getValue()].kern[i] != 0.0) {
			ec[ki] = pp[ePanel.getValue()].kern[i] * sharp;
			em[ki] = (Rx[i] << 10) + Cx[i];
			++ki;
		}
	}
	jj =0;
	for (ii =0; ii<640; ii++) {
		for (l =0; l<1024; l++) {
			jj = (ii << 10) + l;
			// Taps reach one row up or down and columns -1 to +5, so rows 0 and 639 and columns 0
			// and 1019..1023 use the full kernel with zero outside the image; all other pixels
			// take the fast path.
			if (ii < 1 || ii > 640 - 2 || l < 1 || l > 1024 - 6)
			{
				j = 0;
				for (c = 0; c < N_KERN_COEFF; c++) {
					r = ii + Rx[c];
					lin = l + Cx[c];
					if (r < 0 || r > 640 - 1 || lin < 0 || lin > 1024 - 1)
					index = 0;
					else
					index = Raster[(r<<10)+lin];
					j += index * pp[ePanel.getValue()].kern[c] * sharp;
					}
			}
			else {
				j = 0;
				for (li = 0; li < ki; li++) {
					j += ec[li]* Raster[jj+em[li]];
				}
			}
			if (j > SHARP_CLIP)
				j = SHARP_CLIP;
			else if (j < -SHARP_CLIP)
				j = -SHARP_CLIP;
			t = (int) ((j + Raster[jj]) * Fscale + Fbias);
			if (t >= 32767) t = 32767;
			if (t <= -32767) t = -32767;
			Enhan[jj] = (short) t;
		}
	}
}

	/**
	 * Starts a one-pixel rectangle at the centre of the sqr_sz square at (row, col), which with
	 * sqr_sz 128 is (row + 64, col + 64), and three times over pushes each side out until the
	 * NWHITE-wide band beyond it is all cmp in DMap.
	 */
	private static void expandToColor(boolean []DMap,int row, int col, int sqr_sz, int nRows, int nCols, int Top, int Left, boolean cmp ) {
		int top = row + sqr_sz / 2;
		int left = col + sqr_sz / 2;
		int right = left;
		int bottom = top;

		// grow the square until each side borders a band of the wanted color
		for (int pass = 0; pass < 3; pass++) {
			while (!checkRectAllColor(DMap, left, right, top - NWHITE, top, cmp)) top--;
			while (!checkRectAllColor(DMap, left, right, bottom, bottom + NWHITE, cmp)) bottom++;
			while (!checkRectAllColor(DMap, left - NWHITE, left, top, bottom, cmp)) left--;
			while (!checkRectAllColor(DMap, right, right + NWHITE, top, bottom, cmp)) right++;
		}
	}

	/**
	 * Builds a boolean Map from a comparison of each pixel with 128 (all three bytes in colour
	 * mode), scans it for runs of vertical and then horizontal bars, marks accepted bar spans in
	 * fMapRaster, then scores 128-pixel blocks with doHistogram. fMapRaster is cleared first, so
	 * only this call's finds remain set.
	 */
	private static void findBarcode(byte[] ip, boolean mono, boolean[] fMapRaster,boolean removeEnable) {
		BAR[] bars = new BAR[MaxBars];
		int[][][] Histo = new int[NROWH][NCOLH][MAX_HIST];
		int[] histo = new int[MAX_HIST];
		boolean[] Map = new boolean[640 * 1024];
		int Row, Col;

		for (Row = 0; Row < 640; Row++)
			for (Col = 0; Col < 1024; Col++)
				fMapRaster[(Row << 10) + Col] = false;

		// In mono mode ip holds one byte per pixel, while the removal writes below index ((m <<
		// 10) + l)·3, so removal is turned off.
		if (mono) {
			for (Row = 0; Row < 640; Row++) {
				for (Col = 0; Col < 1024; Col++) {
					int i = (Row << 10) + Col;
					Map[i] = ((ip[i] & 0xff) < 128);
				}
			}
			removeEnable = false;
		} else {
			for (Row = 0; Row < 640; Row++)
				for (Col = 0; Col < 1024; Col++) {
					int i = (Row << 10) + Col;
					Map[i] = (ip[i * 3] & 0xff) < 128 && (ip[i * 3 + 1] & 0xff) < 128 && (ip[i * 3 + 2] & 0xff) < 128;
				}
		}

		// vertical bars
		int Left = 0, Right = 0, MinRow = 0, MaxRow = 0;
		// A start pixel is set in Map while its left, upper and upper-left neighbours are clear,
		// the top-left corner of a set area.
		for (Col = 1; Col < 1024 - 1; Col++) {
			for (Row = 1; Row < 640 - 1; Row++) {
				int rowBase = Row << 10;
				int above = (Row - 1) << 10;
				if (Map[rowBase + Col] && !Map[above + Col] && !Map[above + Col - 1] && !Map[rowBase + Col - 1]) {
					MinRow = 1024;
					MaxRow = -1;
					int offset = 0;
					int total = 0;
					boolean NextBar = true;
					do {
						int barRow = (Row << 1) / 2;
						int barCol = Col + offset;
						findVerticalBar(barRow, barCol, 640, 1024, Map, 0, 0, Row, Row);
						// 0.0 / 0.0 is NaN, so this test never passes
						if (MinLength <= 0 && MinThickness <= 0 && 0.0 / 0.0 >= MinBarRatio
								&& (total == 0 || Math.abs(Row - MinRow) <= 1 || Math.abs(Row - MaxRow) <= 1)) {
							bars[total].Left = barCol;
							bars[total].Top = Row;
							bars[total].Bottom = Row;
							Right = barCol - 1;
							bars[total].Right = Right;

							if (total == 0) Left = barCol;
							if (Row < MinRow) MinRow = Row;
							if (Row > MaxRow) MaxRow = Row;
							int NextPos = 0;
							// NextPos counts clear cells right of the bar, up to MaxWhiteBarWidth;
							// reaching that limit ends the run of bars.
							while (NextPos < MaxWhiteBarWidth && barCol + 1 + NextPos < 1024
									&& !Map[(barRow << 10) + barCol + 1 + NextPos]) NextPos++;
							if (NextPos == MaxWhiteBarWidth || NextPos == 1024) NextBar = false;

							offset += 1 + NextPos;
							bars[total].Space = Col + offset - 1;
							total++;
						}
						else NextBar = false;
					} while (NextBar);

					// More than MinBars bars count as a barcode: their spans are marked in
					// fMapRaster and, with removeEnable, the first byte of each covered pixel is
					// set to -128; the bounding box is then cleared in Map so later scans skip it.
					if (total > MinBars) {
						for (int i = 0; i < total; i++) {
							int SpaceCol = ((i == total - 1) ? bars[i].Right : bars[i].Space);
							if (removeEnable)	{
								for (int l = bars[i].Left; l <= SpaceCol; l++)
									for (int m = bars[i].Top; m <= bars[i].Bottom; m++)
										ip[((m << 10) + l) * 3] = (byte) -128;
							}
							for (int l = bars[i].Left; l <= SpaceCol; l++)
								for (int m = bars[i].Top; m <= bars[i].Bottom; m++)
									fMapRaster[(m << 10) + l] = true;
						}
						if (Left < 0) Left = 0;
						if (Left >= 1024) Left = 1023;
						if (Right < 0) Right = 0;
						if (Right >= 1024) Right = 1023;
						if (MinRow < 0) MinRow = 0;
						if (MinRow >= 640) MinRow = 639;
						if (MaxRow < 0) MaxRow = 0;
						if (MaxRow >= 640) MaxRow = 639;
						// erase the barcode area from the map
						for (int x = Left; x <= Right; x++)
							for (int y = MinRow; y <= MaxRow; y++) Map[(y << 10) + x] = false;
					}
				} else {
					MinRow = 1024;
					MaxRow = -1;
				}
			}
		}

		// horizontal bars
		for (Col = 1; Col < 1024 - 1; Col++) {
			for (Row = 1; Row < 640 - 1; Row++) {
				int rowBase = Row << 10;
				int above = (Row - 1) << 10;
				// Same top-left-corner start test as the vertical scan, written as a skip.
				if (!Map[rowBase + Col] || Map[above + Col] || Map[above + Col - 1] || Map[rowBase + Col - 1]) {
					continue;
				}
				int MinCol = 1024;
				int MaxCol = -1;
				int Top = 0, Bottom = 0;
				int offset = 0;
				int total = 0;
				boolean NextBar = true;
				do {
					int barRow = Row + offset;
					int barCol = (Col << 1) / 2;
					findHorizontalBar(barRow, barCol, 640, 1024, Map, 0, 0, Col, Col);
					// 0.0 / 0.0 is NaN, so this test never passes
					if (MinLength <= 0 && MinThickness <= 0 && 0.0 / 0.0 >= MinBarRatio
							&& (total == 0 || Math.abs(Col - MinCol) <= 1 || Math.abs(Col - MaxCol) <= 1)) {
						bars[total].Left = Col;
						bars[total].Top = barRow;
						Bottom = bars[total].Bottom = barRow - 1;
						bars[total].Right = Col;

						if (total == 0) Top = barRow;
						if (Col < MinCol) MinCol = Col;
						if (Col > MaxCol) MaxCol = Col;
						int NextPos = 0;
						while (NextPos < MaxWhiteBarWidth && barRow + 1 + NextPos < 640
								&& !Map[((barRow + 1 + NextPos) << 10) + barCol]) NextPos++;
						if (NextPos == MaxWhiteBarWidth || NextPos == 640) NextBar = false;
						offset += 1 + NextPos;
						bars[total].Space = Row + offset - 1;
						total++;
					} else NextBar = false;
				} while (NextBar);
				if (total <= MinBars)
					continue;

				for (int i = 0; i < total; i++) {
					int SpaceRow = ((i == total - 1) ? bars[i].Bottom : bars[i].Space);
					// Horizontal spans mark the second byte of each pixel instead of the first.
					if (removeEnable)	{
						for (int l = bars[i].Left; l <= bars[i].Right; l++)
							for (int m = bars[i].Top; m <= SpaceRow; m++)
								ip[((m << 10) + l) * 3 + 1] = (byte) -128;
					}
					for (int l = bars[i].Left; l <= bars[i].Right; l++)
					for (int m = bars[i].Top; m <= SpaceRow; m++) fMapRaster[(m << 10) + l] = true;
				}
				if (MinCol < 0) MinCol = 0;
				if (MinCol >= 1024) MinCol = 1023;
				if (MaxCol < 0) MaxCol = 0;
				if (MaxCol >= 1024) MaxCol = 1023;
				if (Top < 0) Top = 0;
				if (Top >= 640) Top = 639;
				if (Bottom < 0) Bottom = 0;
				if (Bottom >= 640) Bottom = 639;
				for (; MinCol <= MaxCol; MinCol++)
					for (int y = Top; y <= Bottom; y++)
						Map[(y << 10) + MinCol] = false;
			}
		}

		// histogram search over coarse blocks
		int RowHeight = 1024 / NCOLH;

		// (Row << 10) / NCOLH equals Row·128, so the grid starts at rows 0, 128, ... 512 and
		// columns 0, 128, ... 896 and covers the image exactly.
		for (Row = 0; Row < NROWH; Row++) {
			for (Col = 0; Col < NCOLH; Col++) {
				if (doHistogram(Map, (Row << 10) / NCOLH, (Col << 10) / NCOLH, 1024 / NCOLH, 1024 / NCOLH, Histo[Row][Col]) > 400) {
					int r = Row * RowHeight;
					int half = RowHeight / 2;
					int best = 0;
					int Top = 0;
					int Left2 = 0;
					// Scores the nine placements shifted by -64, 0 and +64 pixels each way, keeps
					// those fully inside the image and remembers the best.
					for (int y = r - half; y <= r + half; y += half) {
						int cc = Col * RowHeight;
						for (int x = cc - half; x <= cc + half; x += half) {
							if (y >= 0 && x >= 0 && y + RowHeight <= 640 && x + RowHeight <= 1024) {
								int total = doHistogram(Map, y, x, RowHeight, RowHeight, histo);
								if (total > best) {
									Top = y;
									Left2 = x;
									best = total;
								}
							}
						}
					}
					expandToColor(Map, Top, Left2, RowHeight, 0, 0, 0, 0, false);
					expandToColor(Map, Top, Left2, RowHeight, 0, 0, 0, 0, true);
					sqr(0);
					sqr(0);
					sqr(0);
					sqr(0);

					// With RowHeight 128, maxTop is 511 and maxLeft 895, so the four checks below
					// land at (1, 1), (1, 0), (0, 1) and (0, 0); any score under 300 breaks out of
					// this block row's column loop.
					int maxTop = 639 - RowHeight;
					int top1 = 1 > maxTop ? maxTop : 1;
					int maxLeft = 1023 - RowHeight;
					int left1 = 1 > maxLeft ? maxLeft : 1;
					if (doHistogram(Map, top1, left1, RowHeight, RowHeight, Histo[Row][Col]) < 300) {
						break;
					}
					int farCol = -1 - RowHeight;
					int top2 = 1 > maxTop ? maxTop : 1;
					int left2 = farCol < 0 ? 0 : farCol;
					if (doHistogram(Map, top2, left2 > maxLeft ? maxLeft : left2, RowHeight, RowHeight, Histo[Row][Col]) < 300) {
						break;
					}
					int farRow = -1 - RowHeight;
					int top3 = farRow < 0 ? 0 : farRow;
					if (doHistogram(Map, top3 > maxTop ? maxTop : top3, 1 > maxLeft ? maxLeft : 1, RowHeight, RowHeight, Histo[Row][Col]) < 300) {
						break;
					}
					if (farRow < 0) farRow = 0;
					int top4 = farRow > maxTop ? maxTop : farRow;
					if (farCol < 0) farCol = 0;
					if (doHistogram(Map, top4, farCol > maxLeft ? maxLeft : farCol, RowHeight, RowHeight, Histo[Row][Col]) < 300) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Finds the column range where the image has colour: per column the peak of |U| + |V| over all
	 * rows, using luma weights 0.299, 0.587 and 0.114, then smoothed and trimmed from both ends.
	 * It always returns true, and leaves the argument untouched when its left or right is null.
	 */
	private static boolean findChroma(byte[] ip, ImageRaster.Chroma c) {
		float[] env = new float[1024];
		byte RED = 0;
		byte GRN = 1;
		byte BLU = 2;

		if (c.left == null)
			return true;

		if (c.right == null)
			return true;

		c.left = 0;
		c.right = 0;

		// form chroma envelope
		for (int col = 0; col < 1024; col++) {
			env[col] = 0;
			for (int row = 0; row < 640; row++) {
				float r = (ip[((row << 10) + col) * 3 + RED] & 0xff);
				float g = (ip[((row << 10) + col) * 3 + GRN] & 0xff);
				float b = (ip[((row << 10) + col) * 3 + BLU] & 0xff);
				float y = r * .299f + g * .587f + b * .114f;
				float u = (b - y) * .492f;
				float v = (r - y) * .877f;
				float cv = Math.abs(u) + Math.abs(v);
				if (cv > env[col])
					env[col] = cv;
			}
		}

		// smooth envelope
		for (int i = 0; i < 100; i++) {
			// 100 passes of a 1-2-1 average; last keeps the pre-pass value of the previous column
			// so each pass reads only old values, and the two end columns never change.
			float last = env[0];
			float cur = env[1];
			for (int j = 1; j < 1024 - 1; j++) {
				float next = env[j + 1];
				env[j] = (last + cur * 2 + next) / 4;
				last = cur;
				cur = next;
			}
		}

		// narrow in to the left/right chroma bounds
		int left = 0;
		int right = 1024 - 1;
		while (true) {
			// Drops whichever end has the smaller envelope until the range is at most 512 and both
			// ends are at least 10, or the range is 0. Example: a gray image has env 0 everywhere,
			// so right steps down to 0 and both bounds become 0.
			int range = right - left;

			if ((range > 512) || ((range > 0) && ((env[right] < 10) || (env[left] < 10)))) {
				if (env[right] > env[left])
					left++;
				else
					right--;
			} else
				break;
		}
		c.left = left;
		c.right = right;

		return true;

	}

	/**
	 * Writes a per-pixel threshold map: each Gray pixel in rows 8..632 and columns 8..1016 that is
	 * below VERY_DARK gets VERY_DARK or 0 from a histogram of the 16 by 16 window around it, other
	 * pixels there get 0, and the 8-pixel frame copies its nearest computed value, raised to at
	 * least 2.
	 */
	private static void findDynamicThreshold(byte[] Gray_rst, byte[] Gray, byte[] Threshold) {
		int i, j;
		int inx, wh = 0, bl;
		int Max1, Max2, mDen;
		int index;
		int diff;
		int level;
		int zero;
		float std, std1, K;
		int bin[] = new int[256];
		int extremely_black = 8;
		for (i = 0; i < 625; i++) {
			for (j = 0; j < 1009; j++) {
				// histogramRegion(Gray, i, j, ...) counts rows i..i+15 and columns j..j+15, which
				// is pos - 8 to pos + 7 each way, so the window is centred on pos.
				int pos = ((i + extremely_black) << 10) + j + extremely_black;
				if ((Gray[pos] & 0xff) < VERY_DARK) {
					histogramRegion(Gray, i, j, HISTOSIZE, bin);
					mDen = -1;
					Max1 = -1;
					// Max1 and wh are the largest bin among 0..15 and its index, Max2 the next
					// largest there, mDen the largest of bins 16..63, and bl the total of bins
					// 0..15.
					for (index = 0; index < NEAR_DARK / 4; index++) {
						if (bin[index] > Max1) {
							wh = index;
							Max1 = bin[index];
						}
					}
					Max2 = -1;
					for (index = 0; index < NEAR_DARK / 4; index++) {
						if (index == wh) continue;
						if (bin[index] > Max2) Max2 = bin[index];
					}
					for (index = NEAR_DARK / 4; index < 256 / 4; index++) {
						if (bin[index] > mDen) mDen = bin[index];
					}
					bl = 0;
					for (index = 0; index < NEAR_DARK / 4; index++) bl += bin[index];
					inx = Max2 + Max1;
					diff = bl - inx;
					std = 0.0F;
					// std first holds the pixel count in bins 0..39, then the Shannon entropy in
					// bits of those bins; K is 15 times it, capped at 255.
					for (index = 0; index < 40; index++) std += (float) bin[index];

					// entropy of the dark end of the histogram
					if (std > 0.0F) {
						std1 = 0.0F;
						for (index = 0; index < 40; index++) {
							if (bin[index] > 0) {
								double d = bin[index] / std;
								std1 = (float) (std1 + d * Math.log(d));
							}
						}
						std = (float) (-std1 / Math.log(2.0));
					} else std = 0.0F;
					K = std * 15.0F;
					if (K > 255.0F) K = 255.0F;

					// && binds tighter than ||: the pixel is dark when (low entropy or a dominant
					// dark bin) and the other dark bins hold fewer pixels than the top two, or
					// when bin 255 exceeds 160. Example: all 256 window pixels in bin 0 give Max1
					// 256, Max2 0, diff 0 and entropy 0, so level is VERY_DARK.
					if (((K < 0.0F ? 0.0F : K) < 50.0F || Max1 > mDen * 5) && diff < inx || bin[255] > 160) level = VERY_DARK;
					else level = 0;

				} else level = 0;
				Threshold[pos] = (byte) level;
			}
		}

		// top & bottom rows
		for (i = 0; i < extremely_black; i++)
			for (j = 8; j < 1017; j++) {
				// Border rows, columns and corners copy the nearest computed value; the floor of 2
				// keeps a non-zero threshold there even where the computed level was 0.
				zero = Threshold[(8 << 10) + j];
				if (zero < 2) zero = 2;
				Threshold[(i << 10) + j] = (byte) zero;
			}
		for (i = 633; i < 640; i++)
			for (j = 8; j < 1017; j++) {
				zero = Threshold[(632 << 10) + j];
				if (zero < 2) zero = 2;
				Threshold[(i << 10) + j] = (byte) zero;
			}

		// left & right columns
		for (j = 0; j < extremely_black; j++)
			for (i = 8; i < 633; i++) {
				zero = Threshold[(i << 10) + 8];
				if (zero < 2) zero = 2;
				Threshold[(i << 10) + j] = (byte) zero;
			}
		for (j = 1017; j < 1024; j++)
			for (i = 8; i < 633; i++) {
				zero = Threshold[(i << 10) + 1016];
				if (zero < 2) zero = 2;
				Threshold[(i << 10) + j] = (byte) zero;
			}

		// 4 corners
		for (i = 0; i < 8; i++)
			for (j = 0; j < 8; j++) {
				zero = Threshold[(8 << 10) + 8];
				if (zero < 2) zero = 2;
				Threshold[(i << 10) + j] = (byte) zero;
			}
		for (i = 0; i < 7; i++)
			for (j = 0; j < 8; j++) {
				zero = Threshold[(632 << 10) + 8];
				if (zero < 2) zero = 2;
				Threshold[((i + 633) << 10) + j] = (byte) zero;
			}
		for (i = 0; i < 8; i++)
			for (j = 0; j < 7; j++) {
				zero = Threshold[(8 << 10) + 1016];
				if (zero < 2) zero = 2;
				Threshold[(i << 10) + j + 1017] = (byte) zero;
			}
		for (i = 0; i < 7; i++)
			for (j = 0; j < 7; j++) {
				zero = Threshold[(632 << 10) + 1016];
				if (zero < 2) zero = 2;
				Threshold[((i + 633) << 10) + j + 1017] = (byte) zero;
			}
	}

	/**
	 * Measures the run through (r + hrow, c) with findHorizontalWidth; while MinLength is not
	 * negative, as its initial 30 keeps it, the loop returns after the first measurement.
	 */
	private static void findHorizontalBar(int r, int c, int nRows, int nCols, boolean[] baseline, int tick1, int tick2, int row, int col) {

		int hrow = 0;

		if (r >= nRows) return;
		while (true) {
			findHorizontalWidth(r + hrow, c, nRows, nCols, baseline, 0, 0);
			if (MinLength < 0) ++hrow;
			if (r + hrow >= nRows || MinLength >= 0) return;
		}
	}

	/**
	 * The two loops walk left and right from col while the neighbouring cell of the row is set,
	 * stopping at the row's ends.
	 */
	private static void findHorizontalWidth(int row, int col, int nRows, int nCols, boolean[] baseline, int tick1, int tick2) {
		int hcol;

		// determine horizontal bar extent
		for (hcol = col; hcol >= 1 && baseline[row * nCols + hcol - 1]; hcol--);
		for (hcol = col; hcol < nCols - 1 && baseline[row * nCols + hcol + 1]; hcol++);
	}

	/**
	 * Fills textRegions with pixels darker than a dynamic threshold and lowcontrastT with the
	 * areas removeLowContrastText grows from them; both arrays are 640·1024 and overwritten. With
	 * remove, pixels in lowcontrastT get their third byte set to 192 in inputPixels.
	 */
	private static void findTextRegions(byte[] inputPixels, boolean mono, boolean[] textRegions, boolean[] lowcontrastT, boolean remove) {
		byte[] grayscalePixels, thresholdMap;
		int i;

		// Mono input has one byte per pixel, which the 3·i writes below do not fit, so remove is
		// turned off.
		if (mono) remove = false;

		if (!mono) {
			grayscalePixels = new byte[640*1024];
			for (int row = 0; row < 640; row++)
				for (int col = 0; col < 1024; col++) {
						i = (row << 10) + col;
						grayscalePixels[i] = (byte) (((inputPixels[3 * i] & 0xff) * 0.299f) + ((inputPixels[3 * i + 1] & 0xff) * 0.587f)
							+ ((inputPixels[3 * i + 2] & 0xff) * 0.114f));
					}
		} else
			grayscalePixels = inputPixels;

		thresholdMap = new byte[640*1024];
		findDynamicThreshold(inputPixels, grayscalePixels, thresholdMap);

		// extract text bitmap
		for (int row = 0; row < 640; row++)
			for (int col = 0; col < 1024; col++) {
					i = (row << 10) + col;
					// The threshold map holds only 0, 2 or VERY_DARK, so a pixel counts as text
					// only where its gray value is below that level.
					textRegions[i] = (grayscalePixels[i] & 0xff) < (thresholdMap[i]);
				}

		// now locate low-contrast blocks for removal
		removeLowContrastText(grayscalePixels, textRegions, lowcontrastT, inputPixels, remove);

		if (remove) {
			for (int row = 0; row < 640; row++)
				for (int col = 0; col < 1024; col++) {
						i = (row << 10) + col;
						if (lowcontrastT[i]) inputPixels[3 * i + 2] = (byte) 192; // blue pixel
					}
		}
	}

	/**
	 * Column counterpart of findHorizontalBar: measures the run through (r, c + vcol) and returns
	 * after one measurement while MinLength is not negative.
	 */
	private static void findVerticalBar(int r, int c, int nRows, int nCols, boolean[] baseline, int tick1, int tick2, int row, int col)
	{
		int vcol = 0;

		if (c < nCols) {
			while (true) {
				findVerticalHeight(r, c + vcol, nRows, nCols, baseline, 0, 0);
				if (MinLength < 0) ++vcol;
				if (c + vcol >= nCols || MinLength >= 0) return;
			}
		}
   }

	/**
	 * Walks up and down from row while the cell above or below in the column is set, stopping at
	 * the first and last rows.
	 */
	private static void findVerticalHeight(int row, int col, int nRows, int nCols, boolean[] baseline, int tick1, int tick2) {
		int vrow;
		// determine vertical bar extent
		for (vrow = row; vrow >= 1 && baseline[(vrow - 1) * nCols + col]; --vrow);
		for (vrow = row; vrow < nRows - 1 && baseline[(vrow + 1) * nCols + col]; ++vrow);
	}

	/**
	 * Halftones an image of three bytes per pixel, rows padded to width24Bytes(width), into one
	 * bit per pixel with rows padded to widthMonoBytes(width); any exception is rethrown as
	 * ZebraCardException with the same message.
	 */
	protected static byte[] halfToneMono(byte[] bytes, int width, int height) throws ZebraCardException {
		try {
			int monoStride = widthMonoBytes(width);
			int rgbStride = width24Bytes(width);
			// abs(height) sizes the buffer, but imageHalfTone loops while row < height, so a
			// negative height returns an all-zero buffer.
			byte[] monoBytes = new byte[Math.abs(height) * monoStride];
			imageHalfTone(bytes, rgbStride, monoBytes, monoStride, width, height);
			return monoBytes;
		} catch (Exception e) {
			throw new ZebraCardException(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Clears all 256 bins, then counts the size by size block at (row, col) of a 1024-wide image,
	 * one bin per byte value.
	 */
	private static void histogramRegion(byte[] ip, int row, int col, int size, int[] bin) {
		for (int i = 0; i < 256; i++) {
			bin[i] = 0;
		}
		for (int r = row; r < row + size; r++) {
			for (int c = col; c < col + size; c++) {
				bin[ip[(r << 10) + c] & 0xff]++;
			}
		}
	}

	/**
	 * Mixes the three channels of each pixel, each passed through contrast with 0 and XORed with
	 * 0xff, with weights 11, 59 and 30 out of 100; gray 255 takes the AND with BIT, gray 0 the OR
	 * with its complement, and other values are decided against dot_8x8_45, so the 8 by 8 tile
	 * repeats across the image.
	 */
	private static void imageHalfTone(byte[] src, int srcStride, byte[] dst, int dstStride, int width, int height) {
		for (int row = 0; row < height; row++) {
			for (int col = 0; col != width; col++) {
				int i = row * srcStride + col * 3;
				int gray = (((contrast(src[i], 0) & 0xff) ^ 0xff) * 11 + ((contrast(src[i + 1], 0) & 0xff) ^ 0xff) * 59
						+ ((contrast(src[i + 2], 0) & 0xff) ^ 0xff) * 30) / 100;
				if (gray == 255) {
					dst[row * dstStride + col / 8] &= BIT[col % 8];
				} else if (gray == 0) {
					dst[row * dstStride + col / 8] |= ~BIT[col % 8];
				} else if (gray >= (dot_8x8_45[col % 8][row % 8] & 0xff)) {
					dst[row * dstStride + col / 8] &= BIT[col % 8];
				} else {
					dst[row * dstStride + col / 8] |= ~BIT[col % 8];
				}
			}
		}
	}

	/**
	 * Adds 4 modulo 8: 2 (E) gives 6 (W), 5 (SW) gives 1 (NE).
	 */
	private static int oppositeDir(int Dir) {
		int opposite = Dir + 4;
		if (opposite > Direction.Dir_NW.getValue()) {
			return Dir - 4;
		}
		return opposite;
	}

	/**
	 * Produces the Yellow panel and, unless skipK, the black panel through rasterizeKr in eKautom
	 * mode. It also sets the wrinkle coefficients from wrinkleScore, which rasterize2 reuses, and
	 * narrows the chroma range with findChroma. Returns false only when readLuts does; other
	 * failures throw ZebraCardException.
	 */
	protected static boolean rasterize1(CardSide side, byte[] ip, int dotsize, ZxpJobVariables.JobImageData jid, boolean skipK,
			boolean kFlag, boolean showRegions, int option1, int option2, int option3, ImageRaster.Chroma chroma)
			throws IOException, ZebraCardException {
		if (!readLuts()) {
			return false;
		}
		// 655360 = 640·1024 levels per plane; 786432 is the output size convertK fills, 1024
		// columns × 8 pulses × 96 bytes.
		short[] raster = new short[655360];
		short[] enhanced = new short[655360];
		short[] smeared = new short[655360];
		// Each call replaces the side's buffer with a new zeroed one, which convertK fills from
		// position 0.
		if (side == CardSide.Front) {
			jid.frontYData = ByteBuffer.allocate(786432);
			jid.frontYDataLen = 786432;
		} else {
			jid.backYData = ByteBuffer.allocate(786432);
			jid.backYDataLen = 786432;
		}
		if (!skipK && !rasterizeKr(side, ip, dotsize, jid, kFlag, false, PanelTypes.eKautom, showRegions, option1, option2,
				option3, DONT_USE_ADJ_PREV_METHOD, DONT_PRINT_GRAY_SCALE, null)) {
			throw new ZebraCardException("Internal image processing error occurred in rasterizeKr.");
		}
		double score = wrinkleScore(ip);
		// A dark square side above wrinkleSizeThreshold (default 250, so 8 blocks = 256 pixels
		// qualify but 7 = 224 do not) turns on the quadratic lift in applyLUT.
		if (score > wrinkleSizeThreshold) {
			float y1 = (float) ((1.0 - wrinkleAppliedScale) * 255.0 + 0.5);
			xf_Y1 = y1;
			float x1 = (float) (wrinkleXfactor * 2.0 * y1);
			xf_X1 = x1;
			// These make the quadratic pass through (0, y1) and (x1, x1) with slope 1 at x1,
			// whatever x1 is, so it joins the plain lookup smoothly at v = x1.
			coeff_a = y1 / (x1 * x1);
			coeff_b = 1.0F - y1 / x1 * 2.0F;
			coeff_c = y1;
			wrinkle_Mod = true;
		} else {
			// Without wrinkles the coefficients give the identity curve and the flag turns the
			// quadratic off.
			xf_Y1 = 0.0F;
			xf_X1 = 0.0F;
			coeff_a = 0.0F;
			coeff_b = 1.0F;
			coeff_c = 0.0F;
			wrinkle_Mod = false;
		}
		// Plane offset 2 with three bytes per pixel, through LUT row 0.
		applyLUT(ip, raster, 2, 0, false, coeff_a, coeff_b, coeff_c, xf_Y1, xf_X1, wrinkle_Mod);
		enhance(raster, enhanced, PanelTypes.eY);
		thermalSmear(enhanced, smeared, pp[PanelTypes.eY.getValue()].hgf, pp[PanelTypes.eY.getValue()].hlf,
				pp[PanelTypes.eY.getValue()].sgf, pp[PanelTypes.eY.getValue()].slf, pp[PanelTypes.eY.getValue()].spread);
		boolean converted = convertK(side, smeared, jid, RibbonPanel.Yellow, (int) pp[PanelTypes.eY.getValue()].noise, dotsize);
		if (!converted) {
			throw new ZebraCardException("Internal image processing error occurred in convertK.");
		}
		if (!findChroma(ip, chroma)) {
			throw new ZebraCardException("Internal image processing error occurred in findChroma.");
		}
		return converted;
	}

	/**
	 * Produces the Magenta and Cyan panels from ip when it is not null, with the wrinkle
	 * coefficients the last rasterize1 call set, and the Overlay panel from overlay when that is
	 * not null. If rasterizeO returns false, the side's overlay buffer and length are cleared.
	 */
	protected static boolean rasterize2(CardSide side, byte[] ip, byte[] overlay, int dotsize, ZxpJobVariables.JobImageData jid,
			PanelTypes ePanel) throws IOException {
		if (!readLuts()) {
			return false;
		}
		short[] raster = new short[655360];
		short[] enhanced = new short[655360];
		short[] smeared = new short[655360];
		if (ip != null) {
			if (side == CardSide.Front) {
				jid.frontMData = ByteBuffer.allocate(786432);
				jid.frontMDataLen = 786432;
				jid.frontCData = ByteBuffer.allocate(786432);
				jid.frontCDataLen = 786432;
			} else {
				jid.backMData = ByteBuffer.allocate(786432);
				jid.backMDataLen = 786432;
				jid.backCData = ByteBuffer.allocate(786432);
				jid.backCDataLen = 786432;
			}
			// Magenta reads plane offset 1 through LUT row 1; Cyan below reads offset 0 through
			// row 2.
			applyLUT(ip, raster, 1, 1, false, coeff_a, coeff_b, coeff_c, xf_Y1, xf_X1, wrinkle_Mod);
			enhance(raster, enhanced, PanelTypes.eM);
			thermalSmear(enhanced, smeared, pp[PanelTypes.eM.getValue()].hgf, pp[PanelTypes.eM.getValue()].hlf,
					pp[PanelTypes.eM.getValue()].sgf, pp[PanelTypes.eM.getValue()].slf, pp[PanelTypes.eM.getValue()].spread);
			convertK(side, smeared, jid, RibbonPanel.Magenta, (int) pp[PanelTypes.eM.getValue()].noise, dotsize);
			applyLUT(ip, raster, 0, 2, false, coeff_a, coeff_b, coeff_c, xf_Y1, xf_X1, wrinkle_Mod);
			enhance(raster, enhanced, PanelTypes.eC);
			thermalSmear(enhanced, smeared, pp[PanelTypes.eC.getValue()].hgf, pp[PanelTypes.eC.getValue()].hlf,
					pp[PanelTypes.eC.getValue()].sgf, pp[PanelTypes.eC.getValue()].slf, pp[PanelTypes.eC.getValue()].spread);
			convertK(side, smeared, jid, RibbonPanel.Cyan, (int) pp[PanelTypes.eC.getValue()].noise, dotsize);
		}
		if (overlay != null && !rasterizeO(side, jid, overlay, dotsize, true, ePanel)) {
			if (side == CardSide.Front) {
				jid.frontOData = null;
				jid.frontODataLen = 0;
			} else {
				jid.backOData = null;
				jid.backODataLen = 0;
			}
		}
		return true;
	}

	/**
	 * Black panel through LUT row 3 with the quadratic off; ip is read at one byte per pixel in
	 * mono mode, otherwise the first of three bytes.
	 */
	protected static boolean rasterizeKd(CardSide side, byte[] ip, int dotsize, ZxpJobVariables.JobImageData jid, boolean mono)
			throws IOException {
		if (!readLuts()) {
			return false;
		}
		short[] raster = new short[655360];
		short[] enhanced = new short[655360];
		short[] smeared = new short[655360];
		if (side == CardSide.Front) {
			jid.frontKData = ByteBuffer.allocate(786432);
			jid.frontKDataLen = 786432;
		} else {
			jid.backKData = ByteBuffer.allocate(786432);
			jid.backKDataLen = 786432;
		}
		applyLUT(ip, raster, 0, 3, mono, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, false);
		enhance(raster, enhanced, PanelTypes.eKd);
		thermalSmear(enhanced, smeared, pp[PanelTypes.eKd.getValue()].hgf, pp[PanelTypes.eKd.getValue()].hlf,
				pp[PanelTypes.eKd.getValue()].sgf, pp[PanelTypes.eKd.getValue()].slf, pp[PanelTypes.eKd.getValue()].spread);
		convertK(side, smeared, jid, RibbonPanel.Black, (int) pp[PanelTypes.eKd.getValue()].noise, dotsize);
		return true;
	}

	/**
	 * Renders the black panel from a gray version of ip. For eKauto and eKautom the image is split
	 * into barcode, text and low-contrast areas, each enhanced with its own panel settings and
	 * merged, with the remaining pixels drawn as a grid of dot cells; other types take one enhance
	 * pass. It can write a flipped gray preview, then smears and converts with smearPanel.
	 */
	protected static boolean rasterizeKr(CardSide side, byte[] ip, int dotsize, ZxpJobVariables.JobImageData jid, boolean kFlag,
			boolean mono, PanelTypes ePanel, boolean showRegions, int option1, int option2, int option3,
			boolean useAdjPrevMethod, boolean printGrayScale, byte[] preview) throws IOException {
		PanelTypes smearPanel = ePanel;
		// Auto modes need the maps from findBarcode and findTextRegions; in other modes the maps
		// stay null and every access to them is guarded by !auto or sits in the auto branch.
		boolean auto = ePanel == PanelTypes.eKauto || ePanel == PanelTypes.eKautom;
		boolean[] lowContrastMap;
		boolean[] barcodeMap;
		boolean[] textMap;
		if (!auto) {
			barcodeMap = null;
			textMap = null;
			lowContrastMap = null;
		} else {
			barcodeMap = new boolean[655360];
			findBarcode(ip, mono, barcodeMap, false);
			textMap = new boolean[655360];
			lowContrastMap = new boolean[655360];
			findTextRegions(ip, mono, textMap, lowContrastMap, false);
		}
		int erosion;
		int textErosion;
		// eKauto takes erosion from eK and eKt, eKautom from eKm and eKtm, and any other type from
		// its own entry with text erosion 0.
		if (ePanel == PanelTypes.eKauto) {
			erosion = (int) pp[PanelTypes.eK.getValue()].erosion;
			textErosion = (int) pp[PanelTypes.eKt.getValue()].erosion;
		} else if (ePanel != PanelTypes.eKautom) {
			erosion = (int) pp[ePanel.getValue()].erosion;
			textErosion = 0;
		} else {
			erosion = (int) pp[PanelTypes.eKm.getValue()].erosion;
			textErosion = (int) pp[PanelTypes.eKtm.getValue()].erosion;
		}
		if (!readLuts()) {
			return false;
		}
		short[] raster = new short[655360];
		short[] barcodeRaster = new short[655360];
		short[] textRaster = new short[655360];
		short[] work = new short[655360];
		short[] enhanced = new short[655360];
		short[] barcodeEnhanced = new short[655360];
		short[] textEnhanced = new short[655360];
		short[] smeared = new short[655360];
		byte[] gray = new byte[655360];
		if (side == CardSide.Front) {
			jid.frontKData = ByteBuffer.allocate(786432);
			jid.frontKDataLen = 786432;
		} else {
			jid.backKData = ByteBuffer.allocate(786432);
			jid.backKDataLen = 786432;
		}
		for (int row = 0; row < 640; row++) {
			for (int col = 0; col < 1024; col++) {
				int i = (row << 10) + col;
				if (mono) {
					gray[i] = ip[i];
				} else {
					int p = i * 3;
					gray[i] = (byte) (int) ((ip[p] & 0xff) * 0.299F + (ip[p + 1] & 0xff) * 0.587F + (ip[p + 2] & 0xff) * 0.114F);
				}
			}
		}
		// erode black edges that border white
		for (int row = 0; row < 640; row++) {
			for (int col = 0; col < 1023; col++) {
				int i = (row << 10) + col;
				byte b = gray[i];
				// A black pixel (0) with white (255) to its right, or the black right neighbour of
				// a white pixel, gets the erosion value for barcodes or outside auto mode and
				// textErosion otherwise; in both cases the pixel changed is the black one.
				if (b == 0 && (gray[i + 1] & 0xff) == 255) {
					if (!auto || barcodeMap[i]) {
						gray[i] = (byte) erosion;
						continue;
					}
					gray[i] = (byte) textErosion;
				} else if ((b & 0xff) == 255) {
					int next = i + 1;
					if (gray[next] == 0) {
						if (!auto || barcodeMap[next]) {
							gray[next] = (byte) erosion;
						} else {
							gray[next] = (byte) textErosion;
						}
					}
				}
			}
		}
		// gray has one byte per pixel, so the mono default LUT turns 0 into 16320 and 255 into 0.
		applyDefaultLUT(gray, raster, 0, true);
		if (!auto) {
			if (useAdjPrevMethod) {
				for (int row = 0; row < 640; row++) {
					for (int col = 0; col < 1024; col++) {
						int i = (row << 10) + col;
						// 16320 is a full black pixel
						if (raster[i] == 16320) {
							short right = col < 1023 ? raster[i + 1] : (short) 0;
							short right2 = col < 1022 ? raster[i + 2] : (short) 0;
							short below = row < 639 ? raster[((row + 1) << 10) + col] : (short) 0;
							short above = row > 0 ? raster[((row - 1) << 10) + col] : (short) 0;
							int v;
							// Example: a black pixel with black above, below, at right and at
							// right + 2 gives 14383 - 8000 = 6383; an isolated black pixel keeps
							// 16383; black only at right + 2 gives 12383.
							if (below == 16320 && above == 16320) {
								v = 14383;
							} else {
								v = 16383;
							}
							if (right == 16320) {
								v -= 4000;
							}
							if (right == 16320 || right2 == 16320) {
								v -= 4000;
							}
							work[i] = (short) v;
						} else {
							work[i] = 0;
						}
					}
				}
				enhance(work, enhanced, ePanel);
			} else {
				enhance(raster, enhanced, ePanel);
			}
		} else {
			for (int row = 0; row < 640; row++) {
				for (int col = 0; col < 1024; col++) {
					int i = (row << 10) + col;
					// Barcode pixels move into barcodeRaster and low-contrast ones into
					// textRaster, while raster keeps only what the dot-cell rendering should draw.
					if (barcodeMap[i]) {
						barcodeRaster[i] = raster[i];
						textRaster[i] = 0;
						raster[i] = 0;
						if (showRegions) {
							int p = i * 3;
							// showRegions writes -1 (0xFF) into the pixel's three bytes of ip, so
							// ip must hold three bytes per pixel then.
							ip[p + 2] = -1;
							ip[p + 1] = -1;
							ip[p] = -1;
						}
					} else if (lowContrastMap[i]) {
						textRaster[i] = raster[i];
						barcodeRaster[i] = 0;
						if (textMap[i]) {
							raster[i] = 0;
						} else {
							int min;
							// For a low-contrast pixel outside textMap, min is the smallest raster
							// value among non-low-contrast pixels of the 7 by 7 window; when none
							// exist, the pixel is within 3 of the edge, or min is 0, the pixel is
							// cleared, otherwise it keeps its level.
							if (row > 3 && col > 3 && row < 636 && col < 1020) {
								min = 1000000;
								for (int r = row - 3; r <= row + 3; r++) {
									for (int c = col - 3; c <= col + 3; c++) {
										int n = (r << 10) + c;
										if (!lowContrastMap[n]) {
											short s = raster[n];
											if (s < min) {
												min = s;
											}
										}
									}
								}
							} else {
								min = 0;
							}
							if (min == 1000000) {
								raster[i] = 0;
							} else if (min == 0) {
								raster[i] = 0;
							}
						}
						if (showRegions) {
							int p = i * 3;
							ip[p + 2] = -1;
							ip[p + 1] = -1;
							ip[p] = -1;
						}
					} else {
						barcodeRaster[i] = 0;
						textRaster[i] = 0;
						if (!printGrayScale) {
							raster[i] = 0;
						}
					}
				}
			}
			// Sharpens raster in place before dot placement, with radius and amount from the end
			// of the parameter file.
			unsharpMask16(raster, pixelBlendUnsharpRadius, pixelBlendUnsharpAmount);
			PanelTypes textPanel;
			PanelTypes pixelPanel;
			if (ePanel == PanelTypes.eKauto) {
				smearPanel = PanelTypes.eK;
				textPanel = PanelTypes.eKt;
				pixelPanel = PanelTypes.eKp;
			} else {
				smearPanel = PanelTypes.eKm;
				textPanel = PanelTypes.eKtm;
				pixelPanel = PanelTypes.eKpm;
			}
			enhance(barcodeRaster, barcodeEnhanced, smearPanel);
			enhance(textRaster, textEnhanced, textPanel);
			for (int row = 0; row < 640; row++) {
				for (int col = 0; col < 1024; col++) {
					work[(row << 10) + col] = 0;
				}
			}
			// place dot cells on a skewed grid
			for (int y = 1; y < 698; y += 3) {
				for (int x = 1; x < 1117; x += 4) {
					int xGroups = x / 12;
					int yGroups = y / 12;
					int row = x / 4 + y - xGroups * 3 - yGroups;
					int col = y / 3 + x - (yGroups << 2) - xGroups;
					if (row + 1 < 640 && col + 2 < 1024) {
						double sum = 0.0;
						for (int c = col - 1; c <= col + 2; c++) {
							for (int r = row - 1; r <= row + 1; r++) {
								sum += (double) raster[(r << 10) + c];
							}
						}
						// avg is the mean of the 12 pixels in rows row - 1..row + 1 and columns
						// col - 1..col + 2.
						double avg = sum / 12.0;
						int i = (row << 10) + col;
						double upLeft, up, upRight, left, center, right, right2, down;
						// Averages of 256 or less leave the whole cell at 0.
						if (avg > 256.0) {
							// Each neighbour gets level minus its own offset, clamped to 0..12500,
							// so cells fill right first, then left, up, down, upper right and
							// upper left as avg grows. Example: avg 8192 gives level 18750, so
							// right and left are 12500, up 6250 and the rest 0; the centre is
							// always 16000.
							double level = (int) (3.0 * (avg / 16384.0 * 12500.0));
							upLeft = level - 31250.0;
							up = level - 12500.0;
							upRight = level - 25000.0;
							left = level - 6250.0;
							right = level;
							right2 = level - 37500.0;
							down = level - 18750.0;
							if (down < 0.0) down = 0.0;
							if (down > 12500.0) down = 12500.0;
							if (left < 0.0) left = 0.0;
							if (left > 12500.0) left = 12500.0;
							if (right < 0.0) right = 0.0;
							if (right > 12500.0) right = 12500.0;
							if (right2 < 0.0) right2 = 0.0;
							if (right2 > 12500.0) right2 = 12500.0;
							if (upLeft < 0.0) upLeft = 0.0;
							if (upLeft > 12500.0) upLeft = 12500.0;
							if (up < 0.0) up = 0.0;
							if (up > 12500.0) up = 12500.0;
							if (upRight < 0.0) upRight = 0.0;
							if (upRight > 12500.0) upRight = 12500.0;
							center = 16000.0;
						} else {
							up = 0.0;
							center = 0.0;
							upRight = 0.0;
							upLeft = 0.0;
							right = 0.0;
							right2 = 0.0;
							down = 0.0;
							left = 0.0;
						}
						work[i - 1025] = (short) (int) upLeft;
						work[i - 1024] = (short) (int) up;
						work[i - 1023] = (short) (int) upRight;
						work[i - 1022] = 0;
						work[i - 1] = (short) (int) left;
						work[i] = (short) (int) center;
						work[i + 1] = (short) (int) right;
						work[i + 2] = (short) (int) right2;
						work[i + 1023] = 0;
						work[i + 1024] = (short) (int) down;
						work[i + 1025] = 0;
						work[i + 1026] = 0;
					}
				}
			}
			enhance(work, enhanced, pixelPanel);
			// merge barcode, text and pixel renderings
			for (int row = 0; row < 640; row++) {
				for (int col = 0; col < 1024; col++) {
					int i = (row << 10) + col;
					// Barcode pixels take the larger of the dot-cell and barcode renderings, text
					// pixels the text rendering, and other low-contrast pixels 30% dot-cell plus
					// 70% text.
					if (barcodeMap[i]) {
						if (enhanced[i] < barcodeEnhanced[i]) {
							enhanced[i] = barcodeEnhanced[i];
						}
					} else if (textMap[i]) {
						enhanced[i] = textEnhanced[i];
					} else if (lowContrastMap[i]) {
						enhanced[i] = (short) (int) (enhanced[i] * 0.3F + textEnhanced[i] * 0.7F);
					}
				}
			}
		}
		if (preview != null) {
			for (int row = 0; row < 640; row++) {
				for (int col = 0; col < 1024; col++) {
					// The preview is stored bottom row first with the same gray in all three
					// bytes: enhanced 0 gives 255, 20000 or more gives 0 and 10000 gives 255 - 127
					// = 128.
					int out = (((639 - row) << 10) + col) * 3;
					int v = 255 - enhanced[(row << 10) + col] * 255 / 20000;
					if (v > 255) {
						v = 255;
					}
					if (v < 0) {
						v = 0;
					}
					byte b = (byte) v;
					preview[out + 2] = b;
					preview[out + 1] = b;
					preview[out] = b;
				}
			}
		}
		// smearPanel is ePanel outside the auto modes and eK or eKm inside them.
		thermalSmear(enhanced, smeared, pp[smearPanel.getValue()].hgf, pp[smearPanel.getValue()].hlf,
				pp[smearPanel.getValue()].sgf, pp[smearPanel.getValue()].slf, pp[smearPanel.getValue()].spread);
		convertK(side, smeared, jid, RibbonPanel.Black, (int) pp[smearPanel.getValue()].noise, dotsize);
		return true;
	}

	/**
	 * Overlay panel: ip goes through the default inverting LUT, mono or three bytes per pixel,
	 * then enhance, smear and convert with ePanel's settings. Returns false only when readLuts
	 * does.
	 */
	static boolean rasterizeO(CardSide side, ZxpJobVariables.JobImageData jid, byte[] ip, int dotsize, boolean mono,
			PanelTypes ePanel) throws IOException {
		if (!readLuts()) {
			return false;
		}
		short[] raster = new short[655360];
		short[] enhanced = new short[655360];
		short[] smeared = new short[655360];
		if (side == CardSide.Front) {
			jid.frontOData = ByteBuffer.allocate(786432);
			jid.frontODataLen = 786432;
		} else {
			jid.backOData = ByteBuffer.allocate(786432);
			jid.backODataLen = 786432;
		}
		applyDefaultLUT(ip, raster, 0, mono);
		enhance(raster, enhanced, ePanel);
		thermalSmear(enhanced, smeared, pp[ePanel.getValue()].hgf, pp[ePanel.getValue()].hlf,
				pp[ePanel.getValue()].sgf, pp[ePanel.getValue()].slf, pp[ePanel.getValue()].spread);
		convertK(side, smeared, jid, RibbonPanel.Overlay, (int) pp[ePanel.getValue()].noise, dotsize);
		return true;
	}

	/**
	 * Loads LUTS once per file name: the main file as consecutive triplets into rows 0 to 2, the
	 * Kd file as single values into row 3. A file missing from both places raises
	 * FileNotFoundException, and URISyntaxException is rethrown as IOException. Every path that
	 * does not throw returns true.
	 */
	public static boolean readLuts() throws IOException {
		InputStream stream = null;
		Scanner scanner = null;
		try {
			if (!readLuts) {
				// A new table replaces the old one whenever the main file is read, so the Kd row is
				// read again too.
				LUTS = new double[4][256];
				readLutsKd = false;
				stream = ImageRaster.class.getResourceAsStream(String.format(Locale.US, "/resources/%s", currentLutsFilename));
				if (stream == null) {
					String path = FileUtils.getJarFilePath(Raster.class) + File.separator + "resources" + File.separator
							+ currentLutsFilename;
					stream = new FileInputStream(path);
				}
				scanner = new Scanner(stream);
				// Locale.US makes the scanner expect '.' as the decimal separator.
				scanner.useLocale(Locale.US);
				int i = 0;
				// Each pass reads three numbers into the same index, so the file must hold at most
				// 256 triplets.
				while (scanner.hasNextDouble()) {
					LUTS[0][i] = scanner.nextDouble();
					LUTS[1][i] = scanner.nextDouble();
					LUTS[2][i] = scanner.nextDouble();
					i++;
				}
				scanner.close();
				scanner = null;
				IOUtils.closeQuietly(stream);
				stream = null;
				readLuts = true;
			}
			if (!readLutsKd) {
				stream = ImageRaster.class.getResourceAsStream(String.format(Locale.US, "/resources/%s", currentLutsKdFilename));
				if (stream == null) {
					String path = FileUtils.getJarFilePath(Raster.class) + File.separator + "resources" + File.separator
							+ currentLutsKdFilename;
					stream = new FileInputStream(path);
				}
				scanner = new Scanner(stream);
				scanner.useLocale(Locale.US);
				// The Kd file holds one number per index, at most 256 of them.
				int i = 0;
				while (scanner.hasNextDouble()) {
					LUTS[3][i] = scanner.nextDouble();
					i++;
				}
				readLutsKd = true;
			}
			return true;
		} catch (URISyntaxException e) {
			throw new IOException(e.getLocalizedMessage(), e);
		} finally {
			if (scanner != null) {
				scanner.close();
			}
			IOUtils.closeQuietly(stream);
		}
	}

	/**
	 * Loads pp and the global tunables once; later calls return true at once and ignore fileName.
	 * Non-numeric tokens before each number are skipped, so the file may carry labels; a file that
	 * ends before the seven trailing values throws NoSuchElementException from Scanner.
	 */
	public static boolean readProcessParams(String fileName) throws IOException {
		if (readProcParams) {
			return true;
		}
		InputStream stream = null;
		Scanner scanner = null;
		try {
			pp = new ProcessParams[N_PANEL_TYPES];
			// resetUserScaleBiases creates all N_PANEL_TYPES entries with userScale 1 and userBias
			// 0 before any value is read.
			resetUserScaleBiases();
			stream = ImageRaster.class.getResourceAsStream(String.format(Locale.US, "/resources/%s", fileName));
			if (stream == null) {
				String path = FileUtils.getJarFilePath(Raster.class) + File.separator + "resources" + File.separator + fileName;
				stream = new FileInputStream(path);
			}
			scanner = new Scanner(stream);
			scanner.useLocale(Locale.US);
			// First section: ten numbers per panel, for up to 18 panels, in the order scale, bias,
			// sharp, noise, erosion, hgf, hlf, sgf, slf, spread.
			for (int panelId = 0; scanner.hasNext() && panelId < N_PANEL_TYPES; panelId++) {
				if (pp[panelId] == null) {
					pp[panelId] = new ProcessParams();
				}
				while (!scanner.hasNextDouble()) {
					scanner.next();
				}
				pp[panelId].scale = scanner.nextDouble();
				while (!scanner.hasNextDouble()) {
					scanner.next();
				}
				pp[panelId].bias = scanner.nextDouble();
				while (!scanner.hasNextDouble()) {
					scanner.next();
				}
				pp[panelId].sharp = scanner.nextDouble();
				while (!scanner.hasNextDouble()) {
					scanner.next();
				}
				pp[panelId].noise = scanner.nextDouble();
				while (!scanner.hasNextDouble()) {
					scanner.next();
				}
				pp[panelId].erosion = scanner.nextDouble();
				while (!scanner.hasNextDouble()) {
					scanner.next();
				}
				pp[panelId].hgf = scanner.nextDouble();
				while (!scanner.hasNextDouble()) {
					scanner.next();
				}
				pp[panelId].hlf = scanner.nextDouble();
				while (!scanner.hasNextDouble()) {
					scanner.next();
				}
				pp[panelId].sgf = scanner.nextDouble();
				while (!scanner.hasNextDouble()) {
					scanner.next();
				}
				pp[panelId].slf = scanner.nextDouble();
				while (!scanner.hasNextDouble()) {
					scanner.next();
				}
				pp[panelId].spread = scanner.nextDouble();
			}
			// Second section: 13 kern values per panel, in Rx/Cx tap order.
			for (int panelId = 0; scanner.hasNext() && panelId < N_PANEL_TYPES; panelId++) {
				if (pp[panelId] == null) {
					pp[panelId] = new ProcessParams();
				}
				for (int k = 0; k < N_KERN_COEFF; k++) {
					while (!scanner.hasNextDouble()) {
						scanner.next();
					}
					pp[panelId].kern[k] = scanner.nextDouble();
				}
			}
			// Last section: seven single values, from parasiticResistance through
			// pixelBlendUnsharpAmount.
			while (!scanner.hasNextDouble()) {
				scanner.next();
			}
			parasiticResistance = scanner.nextDouble();
			while (!scanner.hasNextDouble()) {
				scanner.next();
			}
			wrinkleDarkThreshold = scanner.nextDouble();
			while (!scanner.hasNextDouble()) {
				scanner.next();
			}
			wrinkleSizeThreshold = scanner.nextDouble();
			while (!scanner.hasNextDouble()) {
				scanner.next();
			}
			wrinkleAppliedScale = scanner.nextDouble();
			while (!scanner.hasNextDouble()) {
				scanner.next();
			}
			wrinkleXfactor = scanner.nextDouble();
			while (!scanner.hasNextDouble()) {
				scanner.next();
			}
			pixelBlendUnsharpRadius = scanner.nextDouble();
			while (!scanner.hasNextDouble()) {
				scanner.next();
			}
			pixelBlendUnsharpAmount = scanner.nextDouble();
			readProcParams = true;
			return true;
		} catch (URISyntaxException e) {
			throw new IOException(e.getLocalizedMessage(), e);
		} finally {
			if (scanner != null) {
				scanner.close();
			}
			IOUtils.closeQuietly(stream);
		}
	}

	/**
	 * Works on copies of srcImage and xor padded by one pixel to 642 by 1026, with map's border -1
	 * and XORZ's border false. Each region found from a bottom edge is traced by checkBoundary,
	 * which marks traced pixels in HM and may clear the region, and xor receives the result.
	 * Around traced pixels still set whose 3 by 3 maximum in map exceeds 40, a 5 by 5 block is
	 * set, and XNOR receives that grown map.
	 */
	private static void removeLowContrastText(byte[] srcImage, boolean[] xor, boolean[] XNOR, byte[] colorImage, boolean removeEnable) {
		byte[] map;
		boolean[] XORZ;
		boolean[] HM;

		// working copies with a one pixel border
		map = new byte[(640 + 2) * (1024 + 2)];
		XORZ = new boolean[(640 + 2) * (1024 + 2)];
		HM = new boolean[(640 + 2) * (1024 + 2)];

		for (int row = 0; row < 640 + 2; row++)
			for (int col = 0; col < 1024 + 2; col++) {
				if (row == 0 || col == 0 || row == 640 + 1 || col == 1024 + 1) {
					map[row * (1024 + 2) + col] = (byte)(-1);
					XORZ[row * (1024 + 2) + col] = false;
				} else {
					map[row * (1024 + 2) + col] = srcImage[((row - 1) << 10) + col - 1];
					XORZ[row * (1024 + 2) + col] = xor[((row - 1) << 10) + col - 1];
				}
				HM[row * (1024 + 2) + col] = false;
			}

		// Columns run left to right and rows bottom up; a start pixel is set with the pixel below
		// clear and not yet traced. The bottom padding row is false, so at row 641 the && stops
		// before row + 1 is read.
		for (int col = 1; col < 1024 + 1; col++)
			for (int row = 640 + 1; row > 0; row--)
				if (XORZ[row * (1024 + 2) + col] && !XORZ[(row + 1) * (1024 + 2) + col]
						&& !HM[row * (1024 + 2) + col])
					checkBoundary(XORZ, row, col, map, 640 + 2, 1024 + 2, HM, colorImage, removeEnable);

		// save changes
		for (int row = 0; row < 640; row++)
			for (int col = 0; col < 1024; col++)
				xor[(row << 10) + col] = XORZ[(row + 1) * (1024 + 2) + col + 1];

		// expand
		for (int col = 1; col < 1024 + 1; col++)
			for (int row = 640 + 1; row > 0; row--)
				if (HM[row * (1024 + 2) + col] && XORZ[row * (1024 + 2) + col]) {
					// bm starts at 0 and takes the largest signed byte in the 3 by 3 block, so the
					// -1 padding never raises it.
					byte bm = 0;
					for (int c = col - 1; c <= col + 1; c++)
						for (int r = row - 1; r <= row + 1; r++)
							if (map[r * (1024 + 2) + c] > bm) bm = map[r * (1024 + 2) + c];

					if (bm > 40) {
						// The 5 by 5 block is clipped to the padded grid.
						int cs = col - 2;
						if (cs < 0) cs = 0;
						int ce = col + 2;
						if (ce >= 1024 + 2) ce = 1024 + 1;
						int rs = row - 2;
						if (rs < 0) rs = 0;
						int re = row + 2;
						if (re >= 640 + 2) re = 640 + 1;
						for (int c = cs; c <= ce; c++)
							for (int r = rs; r <= re; r++)
								XORZ[r * (1024 + 2) + c] = true;
					}
				}

		// save changes
		for (int row = 0; row < 640; row++)
			for (int col = 0; col < 1024; col++) XNOR[(row << 10) + col] = XORZ[(row + 1) * (1024 + 2) + col + 1];
	}

	/**
	 * Sets userScale 1 and userBias 0 on every panel, creating missing entries; does nothing
	 * before pp exists.
	 */
	protected static void resetUserScaleBiases() {
		if (pp == null)
			return;

		for (int panelId = 0; panelId < N_PANEL_TYPES; panelId++) {
			if (pp[panelId] == null) pp[panelId] = new ProcessParams();
			pp[panelId].userBias = 0.0;
			pp[panelId].userScale = 1.0;
		}
	}

	/**
	 * Clears a loaded flag only when its file name changes, so the next readLuts reloads just that
	 * file; both names must be non-null for equals.
	 */
	public static void setLutsFilenames(String sLuts, String sLutskd) {
		if (!sLuts.equals(currentLutsFilename)) {
			readLuts = false;
			currentLutsFilename = sLuts;
		}

		if (!sLutskd.equals(currentLutsKdFilename)) {
			readLutsKd = false;
			currentLutsKdFilename = sLutskd;
		}
	}

	/**
	 * Needs readProcessParams to have run and panelId below 18; enhance folds the values into
	 * Fscale and Fbias on the next rasterize call.
	 */
	protected static void setUserScaleBias(int panelId, double s, double b) {
		pp[panelId].userBias = b;
		pp[panelId].userScale = s;
	}

	/**
	 * ORs one bit into the 16-bit word of each pulse this pixel fires and counts it in dotscnt.
	 * pos = row + dotsize picks the word, and bitpos = pos & 15 the bit, most significant first
	 * through bnctr = 1 << (15 - bitpos).
	 */
	private static boolean set_pixel(byte[] rgn, int dotsize, int row, int col, short value, int[] dotscnt) {
		int darr, b, bnctr;
		int pos;
		int bitpos;
		short word;

		pos = row + dotsize;
		bitpos = pos & 0x0f;
		// Twice b is (1023 - col)·768, the column base convertK uses. Positions below 288 land at
		// byte offsets 24, 28, ... and positions from 288 at 2, 6, 10, ..., so the two ranges use
		// alternate words and bytes 0 and 1 stay free for the correction word. Example: row 0, col
		// 1023, dotsize 0 give darr 24 and bnctr 0x8000.
		b = ((1023 - col) << 3) * 48;
		darr = (pos < 288) ? (b + ((pos / 16) << 1) + 12) : (b + ((pos - 288) / 16 << 1) + 1);
		darr <<= 1;

		bnctr = 1 << (15 - bitpos);

		// pulse 0
		if ((value & (1 << 1)) == (1 << 1)) {
			word = (short) (((rgn[darr] & 0xff) << 8) | (rgn[darr+1] & 0xff) | bnctr);
			rgn[darr] = (byte) ((word >> 8) & 0xff);
			rgn[darr+1] = (byte) ((word) & 0xff);
			dotscnt[0]++;
		}

		// pulse 1
		if ((value & (1 << 3)) == (1 << 3)) {
			word = (short) (((rgn[darr+96] & 0xff) << 8) | (rgn[darr+97] & 0xff) | bnctr);
			rgn[darr+96] = (byte) ((word >> 8) & 0xff);
			rgn[darr+97] = (byte) ((word) & 0xff);
			dotscnt[1]++;
		}

		// pulse 2 is always set
		word = (short) (((rgn[darr+192] & 0xff) << 8) | (rgn[darr+193] & 0xff) | bnctr);
		rgn[darr+192] = (byte) ((word >> 8) & 0xff);
		rgn[darr+193] = (byte) ((word) & 0xff);
		dotscnt[2]++;

		// pulse 3
		if ((value & (1 << 5)) == (1 << 5)) {
			word = (short) (((rgn[darr+288] & 0xff) << 8) | (rgn[darr+289] & 0xff) | bnctr);
			rgn[darr+288] = (byte) ((word >> 8) & 0xff);
			rgn[darr+289] = (byte) ((word) & 0xff);
			dotscnt[3]++;
		}

		// pulse 4
		if ((value & (1 << 6)) == (1 << 6)) {
			word = (short) (((rgn[darr+384] & 0xff) << 8) | (rgn[darr+385] & 0xff) | bnctr);
			rgn[darr+384] = (byte) ((word >> 8) & 0xff);
			rgn[darr+385] = (byte) ((word) & 0xff);
			dotscnt[4]++;
		}

		// pulse 5
		if ((value & (1 << 4)) == (1 << 4)) {
			word = (short) (((rgn[darr+480] & 0xff) << 8) | (rgn[darr+481] & 0xff) | bnctr);
			rgn[darr+480] = (byte) ((word >> 8) & 0xff);
			rgn[darr+481] = (byte) ((word) & 0xff);
			dotscnt[5]++;
		}

		// pulse 6
		if ((value & (1 << 2)) == (1 << 2)) {
			word = (short) (((rgn[darr+576] & 0xff) << 8) | (rgn[darr+577] & 0xff) | bnctr);
			rgn[darr+576] = (byte) ((word >> 8) & 0xff);
			rgn[darr+577] = (byte) ((word) & 0xff);
			dotscnt[6]++;
		}

		// pulse 7
		if ((value & (1 << 0)) == (1 << 0)) {
			word = (short) (((rgn[darr+672] & 0xff) << 8) | (rgn[darr+673] & 0xff) | bnctr);
			rgn[darr+672] = (byte) ((word >> 8) & 0xff);
			rgn[darr+673] = (byte) ((word) & 0xff);
			dotscnt[7]++;
		}
		return true;
	}

	private static int sqr(int wh) { return wh*wh;	}

	/**
	 * Runs a thermal history model across columns from 1022 down to 0, with column 1023 copied:
	 * states 16..122 each cover six image rows, (state - 16)·6 onward, subtract their first
	 * accumulator from those pixels with a floor of 0, then update from the pixels' mean; the
	 * other states get no input and only receive spread.
	 */
	private static void thermalSmear(short[] Raster,	short[] Enhan,double hgf, double hlf, double sgf, double slf, double spread) {

		int row, col, ii;
		int r;
		// This local pp shadows the static pp array inside the method.
		float p, pb, pp;
		float Lbias = 0.03125f;

		float l, State0[] = new float[138], State1[] = new float[138];

		p = (float)hgf * 6.0F / 131072.0F;
		pb = (float)hlf / 65536.0F;
		pp = (float)sgf * 32.0F / 65536.0F;

		l = (float)slf / 65536.0F;

		for (row = 0; row < 138; row++)
			State0[row] = State1[row] = 0.0f;		// Clear thermal state

		for (row = 0; row < 640; row++)	{
			r = (row << 10) + 1023;
			Enhan[r] = Raster[r];
		}

		for (col = 1022; col >= 0; col--)	{
			for (row = 0; row < 138; row++) {
				float Ni0 = State0[row], Ni1 = State1[row]; 	// Old accumulators
				int Pixel, Count;

				if (row >= 16 && row < 123) {
					Pixel = 0;
					for (Count = 0; Count < 6; Count++) {
						r = (row - 16) * 6 + Count;
						short v = r < 640 ? Raster[(r << 10) + col] : 0;
						Pixel += v;
						if (r < 640) {
							// Corrections use Ni0 from before this column's update.
							int Corr = v - (int) Ni0;
							if (Corr >= 0)
								Enhan[(r << 10) + col ] = (short) Corr;
							else
								Enhan[(r << 10) + col ] = 0;		// Adjust for ribbon smear
						}
					}
				} else
					Pixel = 0;

				// heat moves Ni0 toward the mean of the six pixels by the fraction p; flow = (heat
				// - Ni1·Lbias)·pb leaves the first accumulator and, scaled by pp, feeds the
				// second, which also decays by l each column. Example: Ni0 = Ni1 = 0, mean 1000
				// and p = 0.5 give heat 500.
				float heat = Ni0 + (Pixel / 6.0F - Ni0) * p;
				float flow = (heat - Ni1 * Lbias) * pb;

				State0[row] = heat - flow;
				State1[row] = Ni1 * l + flow * pp;

			} /* for row */

			// spread heat to neighbouring elements
			float temp = State0[0];

			// Each inner state becomes spread times the sum of its neighbours plus (1 - 2·spread)
			// times itself; temp keeps the old left value so all reads are pre-pass values. States
			// 0 and 137 are not updated.
			for (ii = 1; ii < 137; ii++) {
				float cur = State0[ii];
				State0[ii] = (temp + State0[ii + 1]) * (float) spread + (1.0F - (float) spread * 2.0F) * cur;
				temp = cur;
			}
		} /* for col */
	}

	/**
	 * Sharpens x in place: t1 is x blurred ceil(radius) times by blurImage16, and each pixel
	 * becomes s + (s - blurred)·amount clamped to 0..16383. Example: s 8000, blurred 7000 and
	 * amount 3 give 11000. With radius 0 or less no blur runs and t1 stays zero, so s becomes s·(1
	 * + amount) before clamping.
	 */
	private static void unsharpMask16(short []x, double radius, double amount) {
		int i, j, v;
		short[] t1 = new short[640 * 1024];
		short[] t2 = new short[640 * 1024]; 	// 16-bit intermediate blur

		for (i = 0; i < radius; i++) {
			if (i == 0)
				blurImage16(x, t1);
			else {
				// blurImage16 needs separate input and output, so the previous result is copied
				// into t2 first.
				System.arraycopy(t1, 0, t2, 0, t1.length);
				blurImage16(t2, t1);
			}
		}
		for (i =0 ; i < 640; i++)
			for (j = 0; j < 1024; j++) {
				short s = x[(i << 10) + j];
				v = s + (int) ((s - t1[(i << 10) + j]) * amount);
				if (v < 0) x[(i << 10) + j] = 0;
				else if (v > 0x3fff) x[(i << 10) + j] = 0x3fff;
				else x[(i << 10) + j] = (short) v;
			}
	}

	/**
	 * Bytes per row at one bit per pixel, rounded up to a multiple of 4: width 1024 gives 128,
	 * width 33 gives 8.
	 */
	private static int widthMonoBytes(int iWidth){
		return (iWidth+31)/8 & ~3;
	}

	/**
	 * Bytes per row at three bytes per pixel, rounded up to a multiple of 4: width 10 gives 32,
	 * width 1 gives 4.
	 */
	private static int width24Bytes(int iWidth){
		return (iWidth*3+3)&~3;
	}

	/**
	 * Returns 32 times the side, in 32-pixel blocks, of the largest square of blocks in which at
	 * least half the samples of one channel are below wrinkleDarkThreshold, taking the largest
	 * over the three channels; the 640 by 1024 image of three bytes per pixel gives a 20 by 32
	 * block grid.
	 */
	private static double wrinkleScore(byte [] ip) {
		int dark_threshold =  (int)wrinkleDarkThreshold;
		boolean array_of_booleans[] = new boolean[32*20];	/* one boolean for every 32x32 pixel block in image */
		int max_path_length;
		int i, j, k, l, m;
		int b_start, r_start;
		int b_stop, r_stop;
		int cnt;

		/* longest side of a dark square found so far */
		max_path_length = 0;

		/* count how many dark pixels in each 32x32 block */
		for (k = 0; k < 3; k++) {					/* 3 passes to process RGB 24-bit image one plane (R,G,B) at a time */
			for (i = 0; i < (640 / 32); i++) {		/* the 24-bit image has 3 bytes per pixel */
				for (j = 0; j < (1024 / 32); j++) {
					b_start = (i << 5);			/* start of block with multiply */
					b_stop = (i + 1) << 5;		/* end of block with multiply */
					r_start = (j << 5);			/* start of block with multiply */
					r_stop = (j + 1) << 5;		/* end of block with multiply */
					cnt = 0;
					/* count dark pixels in the 32x32 block */
					for (m = b_start; m < b_stop; m++)
						for (l = r_start; l < r_stop; l++)
							if ((ip[((m << 10) + l) * 3 + k] & 0xff) < dark_threshold)	/* for each RGB color plane in the 24-bit image */
								cnt++;
					/* if at least half of this block is dark */
					if (cnt >= 512)
						array_of_booleans[(i << 5) + j] = true;		/* mark as a dark 32x32 block */
					else
						array_of_booleans[(i << 5) + j] = false;	/* not a dark 32x32 block */
				}
			}
			/* search for the max size square of dark pixels */
			for (i = 0; i < (640 / 32) - 1; i++) {
				for (j = 0; j < (1024 / 32) - 1; j++) {
					// Grows the square from (i, j): ring m checks column j + m for rows i..i+m and
					// row i + m for columns j..j+m, stopping at the first incomplete ring or at
					// the grid's last row or column. Example: an isolated dark block passes ring 0
					// and fails ring 1, so m ends at 1 and scores 32.
					if (array_of_booleans[(i << 5) + j]) { /* if this block is dark enough */
						for (m = 0; ; m++) {
							for (l = 0; l <= m; l++) {
								if (array_of_booleans[((i + l) << 5) + (j + m)] && array_of_booleans[((i + m) << 5) + (j + l)])
									;	/* all is OK, continue on */
								else
									break;	/* this ring is not fully dark */
							}
							if ((l == m + 1) && (j + m < (1024 / 32) - 1) && (i + m < (640 / 32) - 1))
								;	/* all is OK, continue on looking for larger square */
							else
								break;	/* out of single loop since biggest square found */
						}
						// When the loop stopped at the grid edge after a complete ring, m is
						// raised so that ring still counts.
						if (l == m + 1) m++;	/* check for incomplete nested loop */
						if (m > max_path_length)
							max_path_length = m;
					}
				}
			}
		}
		return (double)(max_path_length) * (32.0);
	}

}
