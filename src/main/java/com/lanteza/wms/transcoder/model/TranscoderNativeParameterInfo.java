/*
 * Builds lookup tables, once at class initialization, that map native transcoder parameter names
 * to holder objects, then resolves caller-supplied name/value pairs against them. The static
 * initializer turns three encode row tables into three name-keyed maps, builds one small decode
 * map, and registers each map under one or more prefix keys in two outer maps. The lookup methods
 * split an optional prefix off a key, pick candidate maps by that prefix or by an integer
 * implementation code, and search them case-insensitively. The resolve methods pass every caller
 * entry through those lookups and collect the converted values.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The <code>TranscoderNativeParameterInfo</code> class provides an interface to interact with the native parameters of the
 * different transcoders.
 */
public class TranscoderNativeParameterInfo
{

	/**
	 * The MainConcept prefix for custom variable names.
	 */
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	/**
	 * The default prefix for custom variable names.
	 */
	public static final String PARAM_PREFIX_DEFAULT = "";
	/**
	 * The CUDA prefix for custom variable names.
	 */
	public static final String PARAM_PREFIX_CUDA = "";
	/**
	 * The QuickSync prefix for custom variable names.
	 */
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	// Each row: variable name, data type (optionally with array length), native type, description
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = {
			{ FileChunk.toString(956 / 182, ""), Base64.getChars("", 101 + 108), FileChunk.toString(25 * 5, ""), FileChunk.toString(23 * 53, "") },
			{ Base64.getChars("", 812 / 127), Base64.getChars("", 6 + 36), Base64.getChars("", 1202 / 237), FileChunk.toString(46 + 28, "") },
			{ FileChunk.toString(29 * 49, ""), Base64.getChars("", -22 - -64), Base64.getChars("", 177 / 54), Base64.getChars("", 61 + 6) },
			{ FileChunk.toString(46 - -28, ""), Base64.getChars("", 27 * 31), Base64.getChars("", 727 / 177), FileChunk.toString(35 + 52, "") },
			{ FileChunk.toString(7 * 9, ""), Base64.getChars("", 61 - 53), FileChunk.toString(43 + 30, ""), Base64.getChars("", -7 - -45) },
			{ Base64.getChars("", 244 / 55), FileChunk.toString(-21 - 34, ""), FileChunk.toString(-7 - -47, ""), FileChunk.toString(47 * 61, "") },
			{ Base64.getChars("", 509 / 167), Base64.getChars("", 571 / 131), FileChunk.toString(5 * 25, ""), Base64.getChars("", 1057 / 153) },
			{ Base64.getChars("", 51 * 57), FileChunk.toString(33 * 63, ""), FileChunk.toString(783 / 129, ""), Base64.getChars("", -64 - -53) },
			{ FileChunk.toString(25 * 59, ""), Base64.getChars("", 31 * 11), Base64.getChars("", 88 - 75), FileChunk.toString(50 + 57, "") },
			{ Base64.getChars("", 1257 / 231), FileChunk.toString(47 - 41, ""), Base64.getChars("", 246 / 77), FileChunk.toString(39 * 55, "") },
			{ Base64.getChars("", 45 * 3), Base64.getChars("", 9 + 83), Base64.getChars("", 1416 / 251), Base64.getChars("", 1 - 59) },
			{ Base64.getChars("", 83 + 88), FileChunk.toString(111 - 110, ""), FileChunk.toString(94 + 88, ""), FileChunk.toString(-7 - 62, "") },
			{ Base64.getChars("", 178 / 55), Base64.getChars("", 1402 / 250), Base64.getChars("", 320 / 46), Base64.getChars("", 1125 / 181) },
			{ Base64.getChars("", -3 - 57), FileChunk.toString(62 - -38, ""), FileChunk.toString(45 - 59, ""), FileChunk.toString(-9 + 91, "") },
			{ Base64.getChars("", 48 + 4), Base64.getChars("", 48 - 3), FileChunk.toString(100 + 92, ""), FileChunk.toString(621 / 202, "") },
			{ FileChunk.toString(47 * 57, ""), FileChunk.toString(43 + 79, ""), Base64.getChars("", 61 * 55), FileChunk.toString(594 / 93, "") },
			{ FileChunk.toString(55 - 54, ""), FileChunk.toString(17 * 15, ""), FileChunk.toString(-4 - -7, ""), Base64.getChars("", 622 / 127) },
			{ Base64.getChars("", 112 - 42), FileChunk.toString(64 + 91, ""), Base64.getChars("", 57 + 123), Base64.getChars("", 46 + 85) },
			{ Base64.getChars("", 180 / 48), Base64.getChars("", 18 - -64), FileChunk.toString(38 - -18, ""), Base64.getChars("", -36 + 44) },
			{ Base64.getChars("", 1277 / 217), Base64.getChars("", 306 / 72), Base64.getChars("", 13 * 41), FileChunk.toString(27 * 41, "") },
			{ Base64.getChars("", 772 / 142), FileChunk.toString(621 / 99, ""), Base64.getChars("", 49 - 8), FileChunk.toString(23 * 29, "") },
			{ FileChunk.toString(29 * 63, ""), Base64.getChars("", 633 / 113), FileChunk.toString(392 / 61, ""), Base64.getChars("", 31 * 11) },
			{ Base64.getChars("", 63 * 57), FileChunk.toString(19 * 25, ""), FileChunk.toString(33 - -20, ""), FileChunk.toString(-35 - 46, "") },
			{ FileChunk.toString(59 - 32, ""), Base64.getChars("", 46 - 4), FileChunk.toString(734 / 163, ""), FileChunk.toString(80 - 51, "") },
			{ FileChunk.toString(7 - -37, ""), FileChunk.toString(77 + 7, ""), FileChunk.toString(383 / 81, ""), FileChunk.toString(41 * 61, "") },
			{ Base64.getChars("", 2 + 9), Base64.getChars("", 633 / 111), Base64.getChars("", -57 - -32), Base64.getChars("", 573 / 122) },
			{ Base64.getChars("", -27 - -53), FileChunk.toString(55 + 46, ""), Base64.getChars("", 9 * 11), FileChunk.toString(91 + 19, "") },
			{ FileChunk.toString(255 / 49, ""), Base64.getChars("", 41 * 37), Base64.getChars("", 926 / 188), FileChunk.toString(-3 - 45, "") },
			{ FileChunk.toString(-81 + 83, ""), FileChunk.toString(214 / 51, ""), Base64.getChars("", 105 - 28), Base64.getChars("", 325 / 91) },
			{ Base64.getChars("", 53 * 25), Base64.getChars("", 5 * 55), Base64.getChars("", -11 - 45), Base64.getChars("", 710 / 114) },
			{ Base64.getChars("", -7 - 20), Base64.getChars("", 72 + 116), FileChunk.toString(22 - -23, ""), FileChunk.toString(-30 - -9, "") },
			{ Base64.getChars("", 41 - 22), FileChunk.toString(15 * 59, ""), Base64.getChars("", -83 + 112), Base64.getChars("", 99 - 78) },
			{ Base64.getChars("", 1106 / 214), FileChunk.toString(37 + 109, ""), FileChunk.toString(15 * 63, ""), FileChunk.toString(367 / 108, "") },
			{ Base64.getChars("", 186 / 61), Base64.getChars("", 61 * 7), FileChunk.toString(13 + 8, ""), FileChunk.toString(-52 - -36, "") },
			{ Base64.getChars("", 25 * 49), Base64.getChars("", 211 / 49), Base64.getChars("", 61 - -29), FileChunk.toString(744 / 198, "") },
			{ Base64.getChars("", 514 / 113), Base64.getChars("", 81 - 73), Base64.getChars("", 1141 / 187), Base64.getChars("", 1144 / 194) },
			{ Base64.getChars("", 1566 / 226), FileChunk.toString(53 * 15, ""), Base64.getChars("", 258 / 41), Base64.getChars("", 51 - 50) },
			{ FileChunk.toString(51 * 57, ""), Base64.getChars("", 281 / 67), FileChunk.toString(5 * 13, ""), FileChunk.toString(11 * 13, "") },
			{ FileChunk.toString(119 - 52, ""), FileChunk.toString(-1 - 58, ""), Base64.getChars("", 118 + 110), Base64.getChars("", 53 - -36) },
			{ FileChunk.toString(49 * 63, ""), FileChunk.toString(23 + 116, ""), FileChunk.toString(838 / 180, ""), FileChunk.toString(3 * 19, "") },
			{ FileChunk.toString(69 + 24, ""), FileChunk.toString(23 * 33, ""), FileChunk.toString(57 + 85, ""), Base64.getChars("", 23 * 27) },
			{ Base64.getChars("", 11 * 61), Base64.getChars("", 82 + 69), FileChunk.toString(449 / 148, ""), Base64.getChars("", 419 / 122) },
			{ FileChunk.toString(103 + 3, ""), Base64.getChars("", 4 - 42), FileChunk.toString(453 / 74, ""), Base64.getChars("", 234 / 78) },
			{ FileChunk.toString(-36 - 34, ""), Base64.getChars("", 453 / 73), Base64.getChars("", 58 - 38), Base64.getChars("", 1531 / 227) },
			{ Base64.getChars("", 15 - -29), FileChunk.toString(615 / 112, ""), FileChunk.toString(16 - -63, ""), FileChunk.toString(800 / 162, "") },
			{ Base64.getChars("", 377 / 75), Base64.getChars("", 57 * 25), Base64.getChars("", 22 - 19), Base64.getChars("", 1326 / 199) },
			{ Base64.getChars("", -45 - 46), Base64.getChars("", 10 - 21), Base64.getChars("", -9 - 40), Base64.getChars("", 25 * 9) },
			{ FileChunk.toString(35 + 57, ""), Base64.getChars("", 351 / 79), FileChunk.toString(427 / 127, ""), Base64.getChars("", 278 / 42) },
			{ Base64.getChars("", -100 + 121), FileChunk.toString(534 / 110, ""), FileChunk.toString(49 * 5, ""), FileChunk.toString(1371 / 215, "") },
			{ Base64.getChars("", 93 + 52), FileChunk.toString(378 / 93, ""), Base64.getChars("", -51 - 28), Base64.getChars("", 78 + 34) },
			{ Base64.getChars("", 20 + 14), Base64.getChars("", 551 / 80), Base64.getChars("", 306 / 64), FileChunk.toString(7 * 43, "") },
			{ Base64.getChars("", 93 - 30), Base64.getChars("", 208 / 64), Base64.getChars("", -5 - 10), FileChunk.toString(306 / 58, "") },
			{ FileChunk.toString(27 * 13, ""), Base64.getChars("", 29 + 76), Base64.getChars("", 19 + 90), FileChunk.toString(-56 - -55, "") },
			{ FileChunk.toString(33 - 20, ""), FileChunk.toString(142 / 36, ""), Base64.getChars("", 93 - 71), FileChunk.toString(306 / 60, "") },
			{ Base64.getChars("", 313 / 58), Base64.getChars("", 465 / 67), Base64.getChars("", -57 - -22), FileChunk.toString(28 - 25, "") },
			{ FileChunk.toString(32 + 2, ""), FileChunk.toString(616 / 123, ""), FileChunk.toString(242 / 63, ""), FileChunk.toString(31 * 29, "") },
			{ Base64.getChars("", -44 - 7), FileChunk.toString(987 / 248, ""), Base64.getChars("", 1 - -54), Base64.getChars("", 25 * 37) },
			{ FileChunk.toString(30 - -48, ""), FileChunk.toString(47 * 29, ""), Base64.getChars("", 29 * 39), Base64.getChars("", 450 / 126) },
			{ FileChunk.toString(54 + 89, ""), Base64.getChars("", -27 - 41), FileChunk.toString(47 * 31, ""), FileChunk.toString(5 * 43, "") },
			{ FileChunk.toString(-33 - -1, ""), FileChunk.toString(-34 - -53, ""), FileChunk.toString(13 - -51, ""), FileChunk.toString(682 / 149, "") },
			{ FileChunk.toString(1 - -1, ""), FileChunk.toString(17 * 51, ""), Base64.getChars("", 25 * 23), FileChunk.toString(9 * 47, "") },
			{ FileChunk.toString(32 - 11, ""), Base64.getChars("", 5 - 9), FileChunk.toString(79 + 65, ""), Base64.getChars("", 4 - -55) },
			{ FileChunk.toString(25 * 21, ""), Base64.getChars("", 63 * 41), Base64.getChars("", -11 - 6), Base64.getChars("", 90 + 44) },
			{ FileChunk.toString(14 - 5, ""), Base64.getChars("", 15 + 98), FileChunk.toString(47 * 49, ""), Base64.getChars("", 146 / 37) },
			{ FileChunk.toString(35 - -61, ""), Base64.getChars("", 57 - -55), Base64.getChars("", 31 * 11), FileChunk.toString(493 / 86, "") },
			{ FileChunk.toString(335 / 68, ""), Base64.getChars("", 39 * 39), Base64.getChars("", 13 * 17), FileChunk.toString(126 + 49, "") },
			{ Base64.getChars("", 564 / 146), FileChunk.toString(97 - 69, ""), Base64.getChars("", 591 / 104), Base64.getChars("", 8 - 22) },
			{ FileChunk.toString(119 - 48, ""), FileChunk.toString(-47 - 18, ""), FileChunk.toString(49 - 46, ""), FileChunk.toString(1 + 12, "") },
			{ Base64.getChars("", 42 - -11), Base64.getChars("", 1102 / 185), Base64.getChars("", 1226 / 207), FileChunk.toString(24 - 55, "") },
			{ FileChunk.toString(62 - -2, ""), Base64.getChars("", -53 - -26), Base64.getChars("", 94 + 16), FileChunk.toString(30 - 34, "") },
			{ FileChunk.toString(7 * 53, ""), Base64.getChars("", 17 * 53), Base64.getChars("", 1012 / 206), FileChunk.toString(702 / 207, "") },
			{ Base64.getChars("", 626 / 162), FileChunk.toString(663 / 119, ""), FileChunk.toString(9 * 29, ""), Base64.getChars("", 55 + 13) },
			{ FileChunk.toString(63 + 76, ""), FileChunk.toString(-40 - 43, ""), Base64.getChars("", 49 + 118), Base64.getChars("", 13 * 43) },
			{ Base64.getChars("", 25 * 35), FileChunk.toString(1184 / 202, ""), FileChunk.toString(11 * 49, ""), Base64.getChars("", 112 + 34) },
			{ FileChunk.toString(33 - 60, ""), Base64.getChars("", 649 / 192), Base64.getChars("", 61 + 94), Base64.getChars("", -34 - 13) },
			{ FileChunk.toString(125 - 9, ""), Base64.getChars("", 48 - 11), Base64.getChars("", 15 * 37), Base64.getChars("", -3 - -29) },
			{ FileChunk.toString(35 * 55, ""), Base64.getChars("", 576 / 85), Base64.getChars("", 105 + 33), Base64.getChars("", 1124 / 245) },
			{ Base64.getChars("", 19 * 53), Base64.getChars("", 465 / 76), FileChunk.toString(1066 / 163, ""), FileChunk.toString(-64 - -47, "") },
			{ FileChunk.toString(103 - 86, ""), Base64.getChars("", 5 * 49), FileChunk.toString(23 * 39, ""), FileChunk.toString(1329 / 232, "") },
			{ Base64.getChars("", 761 / 203), Base64.getChars("", 64 + 67), FileChunk.toString(47 * 37, ""), Base64.getChars("", 377 / 83) },
			{ Base64.getChars("", 84 + 78), Base64.getChars("", 150 / 31), Base64.getChars("", 90 + 1), Base64.getChars("", 8 + 43) },
			{ FileChunk.toString(733 / 221, ""), FileChunk.toString(563 / 123, ""), FileChunk.toString(1260 / 216, ""), FileChunk.toString(547 / 131, "") },
			{ Base64.getChars("", 465 / 104), Base64.getChars("", 212 / 32), Base64.getChars("", 578 / 150), FileChunk.toString(77 - 31, "") },
			{ FileChunk.toString(1019 / 147, ""), Base64.getChars("", 828 / 149), FileChunk.toString(57 + 50, ""), Base64.getChars("", 66 + 2) },
			{ Base64.getChars("", 667 / 189), FileChunk.toString(458 / 66, ""), FileChunk.toString(-25 - 30, ""), Base64.getChars("", 41 * 45) },
			{ FileChunk.toString(12 - 11, ""), Base64.getChars("", -39 - 49), FileChunk.toString(64 + 125, ""), Base64.getChars("", 33 * 51) },
			{ FileChunk.toString(-60 - 39, ""), FileChunk.toString(117 + 113, ""), FileChunk.toString(-29 - -31, ""), FileChunk.toString(80 - 34, "") },
			{ FileChunk.toString(690 / 220, ""), Base64.getChars("", 483 / 135), Base64.getChars("", -50 - -1), FileChunk.toString(15 * 15, "") },
			{ FileChunk.toString(80 - 15, ""), Base64.getChars("", 9 * 15), Base64.getChars("", 864 / 162), Base64.getChars("", 60 - -12) },
			{ FileChunk.toString(33 * 27, ""), FileChunk.toString(-66 - 42, ""), FileChunk.toString(1142 / 187, ""), FileChunk.toString(11 + 68, "") },
			{ Base64.getChars("", 101 - 77), Base64.getChars("", 111 - 7), FileChunk.toString(57 * 11, ""), FileChunk.toString(10 + 120, "") },
			{ FileChunk.toString(-51 + 105, ""), FileChunk.toString(-56 - 37, ""), Base64.getChars("", 41 - 26), FileChunk.toString(24 - -54, "") },
			{ Base64.getChars("", 1492 / 249), Base64.getChars("", 12 + 110), FileChunk.toString(814 / 197, ""), FileChunk.toString(52 + 104, "") },
			{ FileChunk.toString(56 + 91, ""), FileChunk.toString(-8 - 60, ""), Base64.getChars("", 1094 / 189), Base64.getChars("", 21 * 7) },
			{ Base64.getChars("", 53 + 42), FileChunk.toString(15 * 55, ""), FileChunk.toString(37 + 110, ""), FileChunk.toString(-60 - 49, "") },
			{ FileChunk.toString(11 - 16, ""), FileChunk.toString(-14 - -36, ""), Base64.getChars("", -32 - -59), Base64.getChars("", -63 - -53) },
			{ FileChunk.toString(-15 - -55, ""), Base64.getChars("", 9 * 51), Base64.getChars("", 27 * 13), Base64.getChars("", 3 * 41) },
			{ Base64.getChars("", 25 - 44), Base64.getChars("", 901 / 168), Base64.getChars("", 49 * 43), FileChunk.toString(37 + 4, "") },
			{ Base64.getChars("", 100 + 64), FileChunk.toString(54 + 120, ""), Base64.getChars("", 790 / 129), FileChunk.toString(5 * 37, "") },
			{ FileChunk.toString(1138 / 213, ""), FileChunk.toString(307 / 44, ""), FileChunk.toString(52 - 30, ""), Base64.getChars("", 19 * 37) },
			{ Base64.getChars("", 29 * 13), Base64.getChars("", 1052 / 174), FileChunk.toString(59 - -33, ""), FileChunk.toString(948 / 200, "") },
			{ Base64.getChars("", 23 * 25), FileChunk.toString(117 - 28, ""), Base64.getChars("", 626 / 185), FileChunk.toString(1442 / 244, "") },
			{ FileChunk.toString(18 - 44, ""), Base64.getChars("", 755 / 169), Base64.getChars("", 94 + 11), FileChunk.toString(317 / 51, "") },
			{ Base64.getChars("", 87 - 67), FileChunk.toString(456 / 128, ""), Base64.getChars("", 8 - 37), FileChunk.toString(35 * 23, "") },
			{ FileChunk.toString(662 / 201, ""), FileChunk.toString(387 / 70, ""), Base64.getChars("", 377 / 125), FileChunk.toString(104 + 20, "") },
			{ FileChunk.toString(-12 - 34, ""), FileChunk.toString(4 - -11, ""), FileChunk.toString(101 + 50, ""), Base64.getChars("", 39 + 80) },
			{ Base64.getChars("", 483 / 86), FileChunk.toString(677 / 208, ""), FileChunk.toString(49 * 45, ""), Base64.getChars("", 1023 / 203) },
			{ FileChunk.toString(117 - 91, ""), FileChunk.toString(33 * 13, ""), Base64.getChars("", 117 - 26), Base64.getChars("", 493 / 77) },
			{ FileChunk.toString(59 * 5, ""), FileChunk.toString(51 * 13, ""), Base64.getChars("", -35 - 3), FileChunk.toString(63 - -3, "") },
			{ Base64.getChars("", 31 * 61), FileChunk.toString(788 / 152, ""), Base64.getChars("", 282 / 85), Base64.getChars("", 51 + 109) },
			{ FileChunk.toString(61 * 29, ""), Base64.getChars("", 47 * 17), FileChunk.toString(19 * 61, ""), Base64.getChars("", 27 * 7) },
			{ FileChunk.toString(74 - 5, ""), Base64.getChars("", 1118 / 161), Base64.getChars("", 1022 / 160), FileChunk.toString(482 / 144, "") },
			{ FileChunk.toString(233 / 50, ""), Base64.getChars("", 51 * 45), Base64.getChars("", 63 * 23), FileChunk.toString(102 + 78, "") },
			{ FileChunk.toString(15 - 3, ""), Base64.getChars("", 14 - -37), FileChunk.toString(841 / 123, ""), FileChunk.toString(-40 - 58, "") },
			{ FileChunk.toString(12 + 19, ""), Base64.getChars("", 46 + 16), Base64.getChars("", 61 - 41), Base64.getChars("", 24 - -6) },
			{ Base64.getChars("", 31 * 3), Base64.getChars("", 122 - 53), FileChunk.toString(50 - 16, ""), Base64.getChars("", 2 - -50) },
			{ FileChunk.toString(-24 - 23, ""), Base64.getChars("", 72 - 57), Base64.getChars("", 783 / 174), FileChunk.toString(610 / 147, "") },
			{ FileChunk.toString(64 + 17, ""), Base64.getChars("", -16 - 3), FileChunk.toString(23 + 52, ""), FileChunk.toString(44 - -38, "") },
			{ FileChunk.toString(39 * 11, ""), FileChunk.toString(27 * 29, ""), Base64.getChars("", 72 + 36), FileChunk.toString(-18 - 18, "") },
			{ Base64.getChars("", 16 - 15), FileChunk.toString(3 * 47, ""), FileChunk.toString(-62 - -37, ""), FileChunk.toString(33 - 29, "") },
			{ Base64.getChars("", 4 + 99), FileChunk.toString(79 + 54, ""), FileChunk.toString(108 - 9, ""), Base64.getChars("", 43 - -57) },
			{ Base64.getChars("", 63 * 21), Base64.getChars("", 3 * 11), Base64.getChars("", 47 * 27), Base64.getChars("", 303 / 44) },
			{ Base64.getChars("", 808 / 200), FileChunk.toString(391 / 80, ""), Base64.getChars("", 15 * 33), FileChunk.toString(24 - -55, "") },
			{ Base64.getChars("", 21 - -27), Base64.getChars("", 48 + 83), Base64.getChars("", 33 - 10), Base64.getChars("", 49 * 29) },
			{ Base64.getChars("", 1422 / 208), FileChunk.toString(679 / 188, ""), Base64.getChars("", 25 * 51), Base64.getChars("", 54 + 5) },
			{ FileChunk.toString(97 - 52, ""), Base64.getChars("", -29 - -1), FileChunk.toString(851 / 127, ""), FileChunk.toString(108 - 27, "") },
			{ FileChunk.toString(86 - 56, ""), Base64.getChars("", 288 / 80), FileChunk.toString(-25 - 19, ""), Base64.getChars("", 43 * 41) },
			{ FileChunk.toString(99 + 10, ""), Base64.getChars("", 11 + 34), FileChunk.toString(13 * 25, ""), FileChunk.toString(1141 / 247, "") },
			{ FileChunk.toString(61 + 77, ""), FileChunk.toString(108 + 83, ""), FileChunk.toString(228 / 44, ""), Base64.getChars("", 95 + 77) },
			{ Base64.getChars("", 951 / 244), Base64.getChars("", 57 * 33), FileChunk.toString(61 * 61, ""), FileChunk.toString(48 - -27, "") },
			{ Base64.getChars("", -24 - 41), Base64.getChars("", 107 - 83), FileChunk.toString(33 * 37, ""), Base64.getChars("", 894 / 144) },
			{ Base64.getChars("", 244 / 59), FileChunk.toString(41 * 3, ""), FileChunk.toString(1150 / 242, ""), Base64.getChars("", 973 / 206) },
			{ Base64.getChars("", 812 / 132), FileChunk.toString(7 * 9, ""), Base64.getChars("", 31 * 59), Base64.getChars("", 72 + 88) },
			{ Base64.getChars("", 62 + 27), FileChunk.toString(1134 / 194, ""), FileChunk.toString(23 * 15, ""), Base64.getChars("", -13 - -35) },
			{ Base64.getChars("", -18 - -1), Base64.getChars("", 49 * 43), Base64.getChars("", 123 + 71), FileChunk.toString(25 - -62, "") },
			{ FileChunk.toString(50 - 17, ""), Base64.getChars("", 25 - -22), Base64.getChars("", 624 / 150), Base64.getChars("", 79 + 126) },
			{ Base64.getChars("", 31 * 27), Base64.getChars("", 45 * 23), FileChunk.toString(403 / 62, ""), FileChunk.toString(35 * 29, "") },
			{ FileChunk.toString(234 / 69, ""), FileChunk.toString(-18 - 55, ""), Base64.getChars("", -49 - 36), FileChunk.toString(3 * 17, "") },
			{ FileChunk.toString(283 / 64, ""), FileChunk.toString(2 - -17, ""), Base64.getChars("", 1065 / 234), Base64.getChars("", 33 * 41) },
			{ Base64.getChars("", -49 - 56), FileChunk.toString(17 * 51, ""), FileChunk.toString(23 * 3, ""), Base64.getChars("", 7 * 63) },
			{ Base64.getChars("", 793 / 253), FileChunk.toString(29 + 76, ""), Base64.getChars("", 124 + 83), Base64.getChars("", 41 + 64) }
	};

	/**
	 * Second encode row table, with the same four-column layout as the first. The static
	 * initializer reads it on pass 1, so its rows get setting indices from 20000 upward: row 0
	 * gets 20000 and row 19 gets 20019. Reordering or inserting rows changes those indices for
	 * every later row.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = {
			{ FileChunk.toString(-35 - -19, ""), Base64.getChars("", -17 - -34), FileChunk.toString(76 - 24, ""), Base64.getChars("", 402 / 96) },
			{ Base64.getChars("", 315 / 77), Base64.getChars("", 29 * 49), FileChunk.toString(97 - 58, ""), FileChunk.toString(17 - -56, "") },
			{ Base64.getChars("", 481 / 104), FileChunk.toString(26 - -2, ""), FileChunk.toString(45 * 23, ""), Base64.getChars("", 100 + 90) },
			{ FileChunk.toString(510 / 87, ""), Base64.getChars("", 108 - 59), FileChunk.toString(6 + 12, ""), FileChunk.toString(1151 / 245, "") },
			{ Base64.getChars("", 7 * 57), Base64.getChars("", 8 + 97), FileChunk.toString(51 * 27, ""), FileChunk.toString(51 * 5, "") },
			{ Base64.getChars("", 1211 / 248), FileChunk.toString(27 + 26, ""), Base64.getChars("", 51 * 41), Base64.getChars("", 63 * 29) },
			{ FileChunk.toString(9 * 3, ""), FileChunk.toString(7 * 51, ""), FileChunk.toString(27 * 39, ""), Base64.getChars("", 21 * 49) },
			{ FileChunk.toString(-2 - 5, ""), FileChunk.toString(27 * 13, ""), FileChunk.toString(50 - -52, ""), Base64.getChars("", 125 + 40) },
			{ FileChunk.toString(27 - -28, ""), Base64.getChars("", 594 / 109), FileChunk.toString(17 * 5, ""), FileChunk.toString(41 * 3, "") },
			{ FileChunk.toString(1238 / 200, ""), FileChunk.toString(55 * 59, ""), FileChunk.toString(63 * 47, ""), Base64.getChars("", -5 - 47) },
			{ Base64.getChars("", 11 * 11), FileChunk.toString(33 * 45, ""), FileChunk.toString(153 / 50, ""), Base64.getChars("", 630 / 169) },
			{ FileChunk.toString(5 * 15, ""), FileChunk.toString(49 * 37, ""), Base64.getChars("", 1296 / 210), FileChunk.toString(121 + 49, "") },
			{ Base64.getChars("", 1080 / 253), Base64.getChars("", 1009 / 215), FileChunk.toString(6 + 36, ""), FileChunk.toString(21 * 37, "") },
			{ Base64.getChars("", 1477 / 227), Base64.getChars("", 45 * 55), Base64.getChars("", 110 + 88), FileChunk.toString(1018 / 243, "") },
			{ Base64.getChars("", 21 * 13), Base64.getChars("", 211 / 36), FileChunk.toString(735 / 214, ""), Base64.getChars("", 31 - 13) },
			{ Base64.getChars("", 479 / 93), FileChunk.toString(35 * 21, ""), Base64.getChars("", -2 - -41), FileChunk.toString(-57 - 34, "") },
			{ FileChunk.toString(39 * 59, ""), Base64.getChars("", 480 / 115), FileChunk.toString(15 + 53, ""), Base64.getChars("", 538 / 117) },
			{ Base64.getChars("", 128 / 36), Base64.getChars("", 60 + 119), Base64.getChars("", 2 - -8), Base64.getChars("", 19 - -14) },
			{ Base64.getChars("", -3 - -39), FileChunk.toString(45 * 33, ""), Base64.getChars("", 56 - 12), FileChunk.toString(6 - -16, "") },
			{ FileChunk.toString(216 / 62, ""), Base64.getChars("", 76 + 107), Base64.getChars("", 9 * 51), FileChunk.toString(103 + 118, "") }
	};

	/**
	 * Third encode row table, read on pass 2 of the initializer. Its rows get setting indices of
	 * 30000 plus the row position, so the last of its 41 rows gets 30040. Each row needs four
	 * entries, because columns 0 to 3 are read without a length check; a shorter row throws
	 * ArrayIndexOutOfBoundsException and fails class initialization.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = {
			{ FileChunk.toString(100 + 99, ""), FileChunk.toString(17 * 63, ""), Base64.getChars("", 1110 / 229), Base64.getChars("", 31 - -56) },
			{ FileChunk.toString(15 * 27, ""), FileChunk.toString(694 / 150, ""), FileChunk.toString(-62 - -26, ""), FileChunk.toString(104 + 84, "") },
			{ FileChunk.toString(29 * 3, ""), FileChunk.toString(474 / 99, ""), FileChunk.toString(59 * 53, ""), FileChunk.toString(6 + 51, "") },
			{ FileChunk.toString(19 - -11, ""), FileChunk.toString(850 / 163, ""), Base64.getChars("", 31 * 43), Base64.getChars("", 58 - -9) },
			{ FileChunk.toString(-50 - -38, ""), Base64.getChars("", -54 - 2), Base64.getChars("", 296 / 63), FileChunk.toString(457 / 100, "") },
			{ Base64.getChars("", 1000 / 217), Base64.getChars("", 56 - 4), Base64.getChars("", 35 + 98), FileChunk.toString(-37 - -61, "") },
			{ FileChunk.toString(51 + 31, ""), Base64.getChars("", -57 - 19), Base64.getChars("", 7 * 57), Base64.getChars("", 279 / 91) },
			{ FileChunk.toString(57 + 36, ""), Base64.getChars("", 600 / 140), FileChunk.toString(29 + 108, ""), FileChunk.toString(824 / 186, "") },
			{ Base64.getChars("", 34 + 79), FileChunk.toString(124 + 101, ""), Base64.getChars("", 1086 / 164), FileChunk.toString(35 * 19, "") },
			{ Base64.getChars("", 124 - 25), FileChunk.toString(-52 - -36, ""), Base64.getChars("", 550 / 131), Base64.getChars("", -8 - 54) },
			{ Base64.getChars("", 50 - -7), FileChunk.toString(-41 - -17, ""), Base64.getChars("", 105 - 27), Base64.getChars("", 19 + 63) },
			{ Base64.getChars("", 362 / 58), Base64.getChars("", 43 * 61), Base64.getChars("", 51 * 51), FileChunk.toString(668 / 208, "") },
			{ Base64.getChars("", 50 + 8), FileChunk.toString(40 - 44, ""), Base64.getChars("", 168 / 52), Base64.getChars("", 57 * 57) },
			{ Base64.getChars("", 238 / 37), Base64.getChars("", 53 - 37), FileChunk.toString(9 * 43, ""), Base64.getChars("", -64 - 8) },
			{ Base64.getChars("", 63 * 3), FileChunk.toString(55 * 47, ""), FileChunk.toString(115 + 122, ""), Base64.getChars("", 45 + 12) },
			{ Base64.getChars("", 49 * 37), Base64.getChars("", 7 * 9), Base64.getChars("", 1123 / 173), FileChunk.toString(40 - 52, "") },
			{ FileChunk.toString(-48 + 95, ""), Base64.getChars("", 943 / 229), FileChunk.toString(641 / 201, ""), Base64.getChars("", 759 / 183) },
			{ Base64.getChars("", 844 / 138), Base64.getChars("", 515 / 115), FileChunk.toString(1184 / 217, ""), Base64.getChars("", 17 * 7) },
			{ Base64.getChars("", 11 * 41), FileChunk.toString(44 + 121, ""), FileChunk.toString(47 * 61, ""), FileChunk.toString(-34 - 62, "") },
			{ FileChunk.toString(-28 - -53, ""), Base64.getChars("", 32 - 20), FileChunk.toString(382 / 56, ""), Base64.getChars("", 27 * 13) },
			{ Base64.getChars("", 4 + 55), FileChunk.toString(68 - 19, ""), Base64.getChars("", 863 / 148), Base64.getChars("", 36 - -55) },
			{ FileChunk.toString(27 * 15, ""), FileChunk.toString(47 * 47, ""), Base64.getChars("", 55 * 7), FileChunk.toString(-33 - 60, "") },
			{ Base64.getChars("", -20 - 4), Base64.getChars("", 332 / 75), Base64.getChars("", 20 - 47), Base64.getChars("", 41 * 13) },
			{ FileChunk.toString(3 * 27, ""), Base64.getChars("", 17 + 30), FileChunk.toString(123 + 71, ""), Base64.getChars("", 1518 / 246) },
			{ FileChunk.toString(-60 - -63, ""), Base64.getChars("", -17 - -19), Base64.getChars("", 606 / 152), FileChunk.toString(59 * 13, "") },
			{ FileChunk.toString(57 * 3, ""), Base64.getChars("", 3 * 19), FileChunk.toString(99 + 7, ""), Base64.getChars("", 80 + 61) },
			{ FileChunk.toString(91 + 101, ""), FileChunk.toString(633 / 98, ""), FileChunk.toString(713 / 132, ""), FileChunk.toString(63 * 23, "") },
			{ Base64.getChars("", 1085 / 164), Base64.getChars("", 49 * 59), FileChunk.toString(14 + 63, ""), FileChunk.toString(-27 - -12, "") },
			{ Base64.getChars("", 33 - 24), FileChunk.toString(-19 - 27, ""), FileChunk.toString(1215 / 227, ""), FileChunk.toString(161 / 40, "") },
			{ FileChunk.toString(-3 - 8, ""), Base64.getChars("", 56 - -41), FileChunk.toString(-20 - 41, ""), FileChunk.toString(885 / 190, "") },
			{ FileChunk.toString(51 + 93, ""), FileChunk.toString(85 + 102, ""), Base64.getChars("", 44 - -41), FileChunk.toString(-17 - -61, "") },
			{ Base64.getChars("", 7 - -1), FileChunk.toString(677 / 159, ""), Base64.getChars("", -92 + 98), Base64.getChars("", 73 + 46) },
			{ FileChunk.toString(7 * 41, ""), FileChunk.toString(27 * 19, ""), Base64.getChars("", 412 / 91), Base64.getChars("", 329 / 85) },
			{ FileChunk.toString(57 * 61, ""), Base64.getChars("", 3 * 53), FileChunk.toString(28 + 65, ""), FileChunk.toString(648 / 112, "") },
			{ FileChunk.toString(47 * 3, ""), FileChunk.toString(9 * 13, ""), Base64.getChars("", 462 / 74), Base64.getChars("", 51 * 25) },
			{ Base64.getChars("", 61 * 35), FileChunk.toString(112 - 38, ""), Base64.getChars("", -5 - -62), FileChunk.toString(14 + 73, "") },
			{ Base64.getChars("", 29 - 17), FileChunk.toString(33 - -41, ""), Base64.getChars("", 398 / 64), FileChunk.toString(66 + 95, "") },
			{ Base64.getChars("", 18 + 124), FileChunk.toString(378 / 62, ""), Base64.getChars("", -23 - 33), FileChunk.toString(70 - 35, "") },
			{ Base64.getChars("", 833 / 203), Base64.getChars("", 7 + 111), Base64.getChars("", 15 * 41), Base64.getChars("", 225 / 51) },
			{ Base64.getChars("", 59 - -34), FileChunk.toString(595 / 174, ""), Base64.getChars("", -58 - -63), FileChunk.toString(17 * 39, "") },
			{ Base64.getChars("", 45 * 23), FileChunk.toString(22 - -4, ""), Base64.getChars("", 116 + 20), FileChunk.toString(485 / 137, "") }
	};

	/**
	 * Outer encode map: prefix key to an inner map from lowercased variable name to holder. Four
	 * keys are registered but only three inner maps exist, since two keys share one inner map
	 * instance. A change made through either of those keys is seen through both. A registered key
	 * is reachable through a prefix split from a caller's key only if the registered key is itself
	 * lower case, because that prefix is lowercased before the get.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Outer decode map, holding one inner map registered under two keys. The lookups read it under
	 * a fixed key and, optionally, under a prefix split from the caller's key.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * Runs once when the class is initialized, before any static method here can execute, so the
	 * lookups never see half-filled maps on first use. Decode setup comes first. After that the
	 * encode maps are created, registered and filled by a three-pass loop.
	 */
	static
	{
		// Video Dec Init

		Map<String, TranscoderNativeParameterHolder> decodeMap = new HashMap<String, TranscoderNativeParameterHolder>();

		// The single decode entry is written field by field instead of coming from a row table. It
		// therefore gets no computed setting index and no parsing of a type column.
		TranscoderNativeParameterHolder param = new TranscoderNativeParameterHolder();

		// Name, group, description and native type all come from fixed constants rather than from
		// table columns.
		param.variableName = Base64.getChars("", -31 - 4);
		param.groupName = FileChunk.toString(37 * 59, "");
		param.description = FileChunk.toString(35 * 39, "");
		param.nativeType = Base64.getChars("", 35 * 3);
		// Type code 1 is assigned directly here. In the encode loop the same code comes from a
		// match against the first of the four type names compared.
		param.dataType = 1;
		// Zero array length, the same value the encode loop keeps when a type column holds no
		// separator.
		param.dataArrLength = 0;
		// Index 0 lies below every encode base (10000, 20000, 30000), so this entry never shares a
		// setting index with an encode entry.
		param.settingIndex = 0;

		// Keyed by its own constant, not by param.variableName lowercased as the encode loop does.
		// A lookup finds this entry only when the lowercased name text equals that constant.
		decodeMap.put(Base64.getChars("", 59 * 51), param);
		// The same decodeMap instance is put under this key and under the next one, so both keys
		// resolve to the identical entries.
		paramaterMapVideoDecode.put(FileChunk.toString(633 / 162, ""), decodeMap);
		paramaterMapVideoDecode.put(FileChunk.toString(85 + 2, ""), decodeMap);

		// Video Encode Init

		Map<String, TranscoderNativeParameterHolder> encodeMap_MAINCON = new HashMap<String, TranscoderNativeParameterHolder>();
		// Filled on pass 1 from the second encode table.
		Map<String, TranscoderNativeParameterHolder> encodeMap_QUICKSYNC = new HashMap<String, TranscoderNativeParameterHolder>();
		// Filled on pass 2 from the third encode table.
		Map<String, TranscoderNativeParameterHolder> encodeMap_CUDA = new HashMap<String, TranscoderNativeParameterHolder>();

		// The first encode map is put under this key and under the next one, so both prefixes
		// reach the same holders. The other two maps get one key each.
		paramaterMapVideoEncode.put(FileChunk.toString(98 + 31, ""), encodeMap_MAINCON);
		paramaterMapVideoEncode.put(Base64.getChars("", 766 / 150), encodeMap_MAINCON);
		paramaterMapVideoEncode.put(FileChunk.toString(19 * 43, ""), encodeMap_CUDA);
		paramaterMapVideoEncode.put(Base64.getChars("", 41 * 33), encodeMap_QUICKSYNC);

		// Three passes, one per encode table. j selects the table, the target map, the group name
		// and the setting-index base. The bound 3 has to match the number of cases in the switch,
		// and every case has to set all four locals.
		for (int j = 0; j < 3; j++)
		{
			// Stays null until the switch assigns it. For a j with no case, varArr.length below
			// would throw NullPointerException.
			String varArr[][] = null;
			Map<String, TranscoderNativeParameterHolder> map = null;
			String group = null;
			// Setting-index base for this pass; each row adds its position. For example, row 7 on
			// pass 1 gets 20000 + 7 = 20007. Bases spaced 10000 apart keep the index ranges of the
			// tables apart only while each table has fewer than 10000 rows.
			int settingIndex = 0;

			// Each case fills the four locals for one table. Keeping table, map, group and base in
			// the same case keeps them consistent with each other.
			switch (j)
			{

				// Pass 0: first table, first encode map (the one registered under two keys), base
				// 10000.
				case 0:
					varArr = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					map = encodeMap_MAINCON;
					// Group name copied into every holder built on this pass.
					group = FileChunk.toString(616 / 112, "");
					settingIndex = 10000;
					break;

				// Pass 1: second table, its own map, base 20000.
				case 1:
					varArr = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					map = encodeMap_QUICKSYNC;
					group = Base64.getChars("", 29 * 49);
					settingIndex = 20000;
					break;

				// Pass 2: third table, its own map, base 30000.
				case 2:
					varArr = CUDA_VIDEOENCODING_PARAMETERS;
					map = encodeMap_CUDA;
					group = Base64.getChars("", 8 - 7);
					settingIndex = 30000;
					break;

				default:
					break;
			}

			// Walks the rows in order, and row position i feeds the setting index. Inserting a row
			// mid-table shifts the index of every row after it, which changes what callers see in
			// settingIndex.
			for (int i = 0; i < varArr.length; i++)
			{
				// A fresh holder for every row, so no two map entries share one object. The reused
				// variable param only saves a declaration.
				param = new TranscoderNativeParameterHolder();
				// Column 0 is stored on the holder in its original case; only the map key below is
				// lowercased.
				param.variableName = varArr[i][0];
				param.groupName = group;
				// Columns are not read in order: column 3 becomes the description, column 2 the
				// native type, and column 1 goes to the type parsing below.
				param.description = varArr[i][3];
				param.nativeType = varArr[i][2];
				// Base plus row position, e.g. 10000 + 0 = 10000 for the first row of pass 0.
				param.settingIndex = settingIndex + i;

				// Raw type text. It may carry an array length after a separator. With the
				// separator at position 3 in a 6-character text, characters 4 and 5 are parsed as
				// the length and characters 0 to 2 are kept as the type name.
				String tmpType = varArr[i][1];

				// Stays 0 when the type name matches none of the four names compared below.
				int type = 0;
				// Stays 0 when the type text has no separator.
				int arrLength = 0;

				// Position of the first separator; -1 means the whole text is the type name.
				int idxParen = tmpType.indexOf("");
				if (idxParen >= 0)
				{
					// Everything after the separator must be a plain integer. Any other text
					// throws NumberFormatException from the static initializer, which fails class
					// initialization and leaves the class unusable.
					arrLength = Integer.parseInt(tmpType.substring(idxParen + 1));
					// Trimmed only after the length is parsed, so the comparisons below see just
					// the type name.
					tmpType = tmpType.substring(0, idxParen);
				}

				// Case-insensitive comparisons map the type name to codes 1 through 4 in this
				// order, and the first match wins.
				if (tmpType.equalsIgnoreCase(Base64.getChars("", 233 / 40)))
					type = 1;
				else if (tmpType.equalsIgnoreCase(Base64.getChars("", 55 - 60)))
					type = 2;
				else if (tmpType.equalsIgnoreCase(Base64.getChars("", 558 / 175)))
					type = 3;
				else if (tmpType.equalsIgnoreCase(Base64.getChars("", 32 - 3)))
					type = 4;

				// Type code and array length are stored together; an array entry carries both its
				// element code and its length.
				param.dataType = type;
				param.dataArrLength = arrLength;

				// Keyed by the lowercased name, so lookups, which lowercase the caller's name,
				// match regardless of case. Two rows in one table whose names lowercase alike
				// leave only the later row, since HashMap.put overwrites.
				map.put(param.variableName.toLowerCase(), param);

			}

		}
	}

	/**
	 * Resolves a Video Encode Parameter from the Parameter Map based on property key.
	 * 
	 * @param key
	 *            the property key
	 * @return the transcoder native parameter
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String key)
	{
		// Stays null when the prefix selects no map or the map lacks the name, so callers must
		// handle a null result.
		TranscoderNativeParameterHolder param = null;

		// Prefix used when the key carries no separator.
		String prefix = FileChunk.toString(51 * 35, "");

		// A null key throws NullPointerException here. Text before the first separator selects the
		// map and text after it is the name.
		int idx = key.indexOf("");

		if (idx >= 0)
		{
			// The split prefix is lowercased, but the default from the line above is used as
			// written, so the default has to equal its registered key exactly.
			prefix = key.substring(0, idx).toLowerCase();
			// Only the first separator splits, so any further separators stay inside the name.
			key = key.substring(idx + 1);
		}

		// Null when the prefix is not one of the registered keys.
		Map<String, TranscoderNativeParameterHolder> groupMap = paramaterMapVideoEncode.get(prefix);

		if (groupMap != null)
		{
			// Lowercased to match the keys stored by the static initializer.
			param = groupMap.get(key.toLowerCase());
		}

		return param;
	}

	/**
	 * Resolves a Video Encode Parameter from the Parameter Map based on property key and implementation.
	 * 
	 * @param key
	 *            the property key
	 * @param impl
	 *            the implementation
	 * @return the transcoder native parameter
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String key, int impl)
	{
		// Stays null unless one of the two candidate maps holds the name.
		TranscoderNativeParameterHolder param = null;

		// Maps the implementation code to a prefix, which may be null.
		String prefix = videoEncodeImplementationToPrefix(impl);

		if (prefix == null)
		{
			// Fallback prefix for codes that videoEncodeImplementationToPrefix does not list, e.g.
			// 3 or -1.
			prefix = FileChunk.toString(949 / 216, "");
		}

		// Map chosen by the implementation code. It is searched first.
		Map<String, TranscoderNativeParameterHolder> groupMap_defaultImplementation = paramaterMapVideoEncode.get(prefix.toLowerCase());
		// Map chosen by a prefix written into the key. It stays null when the key has no separator
		// or that prefix is not registered.
		Map<String, TranscoderNativeParameterHolder> groupMap_requestedPrefix = null;

		int idx = key.indexOf("");

		if (idx >= 0)
		{
			// The key's own prefix is lowercased before the get, as in the one-argument lookup.
			groupMap_requestedPrefix = paramaterMapVideoEncode.get(key.substring(0, idx).toLowerCase());

			// From here on the key is only the name part, for both searches.
			key = key.substring(idx + 1);

		}

		// The implementation map comes first, so when both maps hold the same name, the
		// implementation's holder is returned. With impl 1 and a key prefixed for another map,
		// that other map is consulted only when impl 1's map lacks the name.
		if (param == null && groupMap_defaultImplementation != null)
		{
			param = groupMap_defaultImplementation.get(key.toLowerCase());
		}

		// Second chance: the map named by the key's own prefix.
		if (param == null && groupMap_requestedPrefix != null)
		{
			param = groupMap_requestedPrefix.get(key.toLowerCase());
		}

		// Null when neither map holds the name.
		return param;
	}

	/**
	 * Resolves a Video Decode Parameter from the Parameter Map based on property key and implementation.
	 * 
	 * @param key
	 *            the property key
	 * @param impl
	 *            the implementation
	 * @return the transcoder native parameter
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String key, int impl)
	{
		// Stays null unless the default or the prefixed decode map holds the name.
		TranscoderNativeParameterHolder param = null;

		// Default decode map, fetched by a fixed key.
		Map<String, TranscoderNativeParameterHolder> groupMap_defaultImplementation = paramaterMapVideoDecode.get(FileChunk.toString(1349 / 196, ""));

		// Decode map named by a prefix in the key; stays null when there is none.
		Map<String, TranscoderNativeParameterHolder> groupMap_requestedPrefix = null;

		int idx = key.indexOf("");

		if (idx >= 0)
		{
			// Prefix lowercased before the get, like the encode lookups.
			groupMap_requestedPrefix = paramaterMapVideoDecode.get(key.substring(0, idx).toLowerCase());
			// Only the name part is searched from here on.
			key = key.substring(idx + 1);

		}

		// Searched in the same order as the encode lookup: the default decode map first, then the
		// prefixed one.
		if (param == null && groupMap_defaultImplementation != null)
		{
			param = groupMap_defaultImplementation.get(key.toLowerCase());
		}

		if (param == null && groupMap_requestedPrefix != null)
		{
			// Consulted only when the default decode map lacks the name.
			param = groupMap_requestedPrefix.get(key.toLowerCase());
		}

		// Null when neither decode map holds the name.
		return param;
	}

	/**
	 * Converts an Implementation value to its corresponding prefix.
	 * 
	 * @param impl
	 *            the implementation
	 * @return the prefix string
	 */
	public static String videoEncodeImplementationToPrefix(int impl)
	{
		// Stays null for codes without a case, and callers treat null as an unknown
		// implementation.
		String prefix = null;

		switch (impl)
		{
			// Code 0 gets a prefix of its own.
			case 0:
				prefix = FileChunk.toString(7 * 39, "");
				break;
			// Codes 1 and 4 share a prefix, so both select the same map.
			case 1:
			case 4:
				prefix = Base64.getChars("", 1190 / 227);
				break;

			// Codes 2 and 5 share a prefix, so both select the same map.
			case 2:
			case 5:
				prefix = Base64.getChars("", -16 - -32);
				break;

			// Any other code returns null. lookupVideoEncodeParameter(String, int) then uses its
			// fallback prefix, while getVideoEncodeParameterListByImplementation returns an empty
			// list.
			default:
				break;
		}

		return prefix;
	}

	/**
	 * Returns the video encode parameters known for an implementation.
	 * 
	 * @param impl
	 *            the implementation
	 * @param resolveName
	 *            unused
	 * @return the list of transcoder native parameters
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int impl, boolean resolveName)
	{

		// A new list on each call, so callers can add or remove elements without touching the
		// static maps. The holders in it are the same objects the maps store, so editing a
		// holder's fields affects every later lookup.
		List<TranscoderNativeParameterHolder> resolvedList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> groupMap = null;

		// Unlike the two-argument lookup, a null prefix has no fallback here.
		String prefix = videoEncodeImplementationToPrefix(impl);
		if (prefix != null)
			groupMap = paramaterMapVideoEncode.get(prefix);

		if (groupMap != null)
		{
			// Follows HashMap value order, which need not match the table's row order. Because
			// settingIndex is base plus row position, sorting on it restores row order.
			resolvedList.addAll(groupMap.values());

		}

		// Never null: empty when the code has no prefix or the prefix has no map.
		return resolvedList;
	}

	/**
	 * Returns the video decode parameters.
	 * 
	 * @param impl
	 *            the implementation (unused)
	 * @param resolveName
	 *            unused
	 * @return the list of transcoder native parameters
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int impl, boolean resolveName)
	{

		// A new list on each call; the holders in it are shared with the static decode map.
		List<TranscoderNativeParameterHolder> resolvedList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> groupMap = null;

		// Always the fixed-key decode map, whatever arguments are passed.
		groupMap = paramaterMapVideoDecode.get(FileChunk.toString(272 / 46, ""));

		if (groupMap != null)
		{
			// Order follows the HashMap, not insertion.
			resolvedList.addAll(groupMap.values());

		}

		// Never null: empty when the fixed key has no map.
		return resolvedList;
	}

	/**
	 * Resolves and filters native parameters and converts them to the transcoder java parameter format.
	 * 
	 * @param params
	 *            the native parameters
	 * @param impl
	 *            the implementation
	 * @return the list of transcoder native parameters, or null if none resolved
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> params, int impl)
	{
		// Created only when the first value is kept, so a caller gets null rather than an empty
		// list when nothing resolves, including for an empty params map.
		List<TranscoderNativeParameterValue> resolvedList = null;

		if (params.size() >= 0)
		{
			// Iterates in the params map's own key order. A null params throws
			// NullPointerException.
			for (String key : params.keySet())
			{
				// The caller's value is passed on unchanged, including null if the map holds one.
				String value = params.get(key);

				// Each key resolves on its own, so an unknown key affects only its own entry.
				TranscoderNativeParameterHolder resolved = lookupVideoDecodeParameter(key, impl);

				if (resolved == null)
				{
					// Logs the key (it appears twice in the message) and skips the entry rather
					// than failing the call.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.toString(-9 - 56, "") + key + FileChunk.toString(500 / 106, "") + key);
					continue;
				}

				// The holder converts the text value; its result may be null, which the check
				// below filters out.
				TranscoderNativeParameterValue param = resolved.toParamValue(value);

				// Null results and results with dataType 0 are dropped without a warning, unlike
				// unknown keys.
				if (param != null && param.dataType != 0)
				{
					// Lazy creation is what makes the method return null when nothing is kept.
					if (resolvedList == null)
						resolvedList = new ArrayList<TranscoderNativeParameterValue>();
					resolvedList.add(param);
				}
			}
		}
		// Either null or a list with at least one value, in params iteration order.
		return resolvedList;
	}

	/**
	 * Resolves and filters native parameters and converts them to the transcoder java parameter format.
	 * 
	 * @param params
	 *            the native parameters
	 * @param impl
	 *            the implementation
	 * @return the list of transcoder native parameters, or null if none resolved
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> params, int impl)
	{
		// Lazily created, so nothing resolved, including an empty params map, yields null rather
		// than an empty list.
		List<TranscoderNativeParameterValue> resolvedList = null;

		if (params.size() >= 0)
		{
			// Iterates in the params map's key order. A null params throws NullPointerException.
			for (String key : params.keySet())
			{
				String value = params.get(key);

				// The implementation's map is searched before the key's own prefix map, so the
				// same key can resolve differently for different impl values.
				TranscoderNativeParameterHolder resolved = lookupVideoEncodeParameter(key, impl);

				if (resolved == null)
				{
					// Unknown keys are logged with the key twice in the message and skipped, so
					// the remaining entries still resolve.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.getChars("", 423 / 130) + key + FileChunk.toString(9 * 45, "") + key);
					continue;
				}

				// Conversion of the text value is left to the holder; a null result is filtered
				// below.
				TranscoderNativeParameterValue param = resolved.toParamValue(value);

				// Null results and results with dataType 0 are dropped silently.
				if (param != null && param.dataType != 0)
				{

					if (resolvedList == null)
					{
						resolvedList = new ArrayList<TranscoderNativeParameterValue>();
					}
					resolvedList.add(param);
				}
			}
		}
		// Either null or a non-empty list in params iteration order.
		return resolvedList;
	}

}
