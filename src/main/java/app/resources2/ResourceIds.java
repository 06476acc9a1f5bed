/*
 * Holds fixed integer tables and nothing else. There are no methods and no instance state, and
 * every field is public, static and final, so other code reads them directly as ResourceIds.NAME.
 * The int constants hold small values from 0 to 64. Each int array holds a list of much larger
 * values in ascending order, and one array is empty. No code here ties a constant to an array, so
 * any pairing lives in the code that reads them. Many constants repeat the same value and several
 * arrays repeat the same contents, so neither a value nor a content identifies a field.
 */
package app.resources2;

/**
 * Marked final so no subclass can be declared. The class has no instance fields, so an instance
 * would carry no data and every read goes through the static fields.
 */
public final class ResourceIds {
  /**
   * Each INDEX_ field is a constant variable, a static final int set from a literal, so javac
   * copies its value into every class that reads it. A changed value here reaches those readers
   * only after they are recompiled. Reading one of these constants does not start initialization
   * of this class.
   */
  public static final int INDEX_A0 = 23;
  /**
   * A1, B1 and C1, at 17 to 19, continue a run that starts with j1 at 0 and climbs by one to z1 at
   * 16. Other names ending in 1, such as E1, S1, V1, c1 and f1, restart at 0, so small values
   * recur under many names.
   */
  public static final int INDEX_A1 = 17;
  public static final int INDEX_A3 = 5;
  /**
   * Same value as INDEX_A3. The pairs A3/A4, B3/B4, C3/C4, D3/D4 and E3/E4 each share a value, so
   * a switch over these constants cannot use both names of a pair as separate case labels; javac
   * rejects duplicate labels.
   */
  public static final int INDEX_A4 = 5;
  public static final int INDEX_A6 = 33;
  public static final int INDEX_B0 = 24;
  public static final int INDEX_B1 = 18;
  public static final int INDEX_B3 = 6;
  public static final int INDEX_B4 = 6;
  public static final int INDEX_B6 = 34;
  public static final int INDEX_C0 = 25;
  public static final int INDEX_C1 = 19;
  public static final int INDEX_C3 = 7;
  public static final int INDEX_C4 = 7;
  public static final int INDEX_C6 = 35;
  public static final int INDEX_D0 = 26;
  public static final int INDEX_D3 = 8;
  public static final int INDEX_D4 = 8;
  /**
   * INDEX_D5 starts a run that climbs by one from 0 at D5 to 10 at N5. It then steps by two, with
   * O5 at 12 and P5 at 14, so no name ending in 5 holds 11 or 13.
   */
  public static final int INDEX_D5 = 0;
  public static final int INDEX_D6 = 36;
  public static final int INDEX_E0 = 27;
  public static final int INDEX_E1 = 0;
  public static final int INDEX_E3 = 9;
  public static final int INDEX_E4 = 9;
  public static final int INDEX_E5 = 1;
  public static final int INDEX_E6 = 37;
  public static final int INDEX_F0 = 28;
  public static final int INDEX_F1 = 1;
  public static final int INDEX_F4 = 10;
  public static final int INDEX_F5 = 2;
  public static final int INDEX_F6 = 38;
  public static final int INDEX_G = 0;
  public static final int INDEX_G0 = 29;
  public static final int INDEX_G3 = 0;
  public static final int INDEX_G5 = 3;
  public static final int INDEX_G6 = 39;
  public static final int INDEX_H0 = 30;
  public static final int INDEX_H3 = 1;
  public static final int INDEX_H5 = 4;
  public static final int INDEX_H6 = 40;
  public static final int INDEX_I = 0;
  public static final int INDEX_I0 = 31;
  public static final int INDEX_I3 = 2;
  public static final int INDEX_I5 = 5;
  public static final int INDEX_I6 = 41;
  public static final int INDEX_J = 1;
  public static final int INDEX_J0 = 32;
  public static final int INDEX_J3 = 3;
  public static final int INDEX_J5 = 6;
  public static final int INDEX_J6 = 42;
  public static final int INDEX_K = 2;
  public static final int INDEX_K0 = 33;
  public static final int INDEX_K3 = 4;
  public static final int INDEX_K5 = 7;
  public static final int INDEX_K6 = 43;
  public static final int INDEX_L = 3;
  public static final int INDEX_L0 = 34;
  public static final int INDEX_L3 = 5;
  public static final int INDEX_L5 = 8;
  public static final int INDEX_L6 = 44;
  public static final int INDEX_M = 4;
  public static final int INDEX_M0 = 35;
  /**
   * M2 and O2 both hold 0. From O2, the names P2 through Z2 climb by one to 11, and then a2
   * restarts at 5 and climbs through h2 at 12.
   */
  public static final int INDEX_M2 = 0;
  public static final int INDEX_M3 = 6;
  public static final int INDEX_M5 = 9;
  public static final int INDEX_M6 = 45;
  public static final int INDEX_N = 5;
  public static final int INDEX_N0 = 36;
  public static final int INDEX_N3 = 10;
  public static final int INDEX_N5 = 10;
  public static final int INDEX_N6 = 46;
  public static final int INDEX_O = 6;
  public static final int INDEX_O0 = 37;
  public static final int INDEX_O2 = 0;
  public static final int INDEX_O3 = 11;
  public static final int INDEX_O4 = 0;
  public static final int INDEX_O5 = 12;
  public static final int INDEX_O6 = 47;
  public static final int INDEX_P = 7;
  /**
   * INDEX_P0 is 39 while O0 is 37. The run ending in 0, which climbs from d0 at 0 to R0 at 41,
   * therefore leaves 38 unused by every name ending in 0.
   */
  public static final int INDEX_P0 = 39;
  public static final int INDEX_P2 = 1;
  public static final int INDEX_P5 = 14;
  public static final int INDEX_P6 = 48;
  public static final int INDEX_Q = 8;
  public static final int INDEX_Q0 = 40;
  public static final int INDEX_Q2 = 2;
  public static final int INDEX_Q3 = 0;
  public static final int INDEX_Q6 = 49;
  public static final int INDEX_R = 9;
  public static final int INDEX_R0 = 41;
  public static final int INDEX_R2 = 3;
  public static final int INDEX_R3 = 1;
  public static final int INDEX_R5 = 0;
  public static final int INDEX_R6 = 50;
  public static final int INDEX_S = 10;
  public static final int INDEX_S1 = 0;
  public static final int INDEX_S2 = 4;
  public static final int INDEX_S6 = 51;
  public static final int INDEX_T = 11;
  public static final int INDEX_T0 = 0;
  public static final int INDEX_T1 = 1;
  public static final int INDEX_T2 = 5;
  public static final int INDEX_T3 = 0;
  public static final int INDEX_T5 = 0;
  public static final int INDEX_T6 = 52;
  public static final int INDEX_U = 12;
  public static final int INDEX_U0 = 1;
  public static final int INDEX_U2 = 6;
  public static final int INDEX_U3 = 1;
  public static final int INDEX_U4 = 0;
  public static final int INDEX_U5 = 1;
  public static final int INDEX_U6 = 53;
  public static final int INDEX_V = 13;
  public static final int INDEX_V0 = 2;
  public static final int INDEX_V1 = 0;
  public static final int INDEX_V2 = 7;
  public static final int INDEX_V5 = 2;
  public static final int INDEX_V6 = 54;
  public static final int INDEX_W = 14;
  public static final int INDEX_W0 = 3;
  public static final int INDEX_W1 = 1;
  public static final int INDEX_W2 = 8;
  public static final int INDEX_W3 = 0;
  public static final int INDEX_W5 = 3;
  /**
   * W6 is 57 although V6 is 54, so the run ending in 6 skips 55 and 56. That run climbs from a6 at
   * 7 through z6 at 32 and A6 at 33, and a7 to d7 carry it on to 64.
   */
  public static final int INDEX_W6 = 57;
  public static final int INDEX_X = 15;
  public static final int INDEX_X0 = 4;
  public static final int INDEX_X1 = 2;
  public static final int INDEX_X2 = 9;
  public static final int INDEX_X3 = 1;
  public static final int INDEX_X4 = 0;
  public static final int INDEX_X5 = 4;
  public static final int INDEX_X6 = 58;
  public static final int INDEX_Y = 16;
  public static final int INDEX_Y0 = 5;
  public static final int INDEX_Y1 = 3;
  public static final int INDEX_Y2 = 10;
  public static final int INDEX_Y4 = 1;
  public static final int INDEX_Y5 = 5;
  public static final int INDEX_Y6 = 59;
  public static final int INDEX_Z0 = 6;
  public static final int INDEX_Z1 = 4;
  public static final int INDEX_Z2 = 11;
  public static final int INDEX_Z3 = 0;
  public static final int INDEX_Z4 = 2;
  public static final int INDEX_Z5 = 6;
  public static final int INDEX_Z6 = 60;
  public static final int INDEX_a2 = 5;
  public static final int INDEX_a3 = 12;
  public static final int INDEX_a4 = 1;
  public static final int INDEX_a5 = 3;
  public static final int INDEX_a6 = 7;
  public static final int INDEX_a7 = 61;
  public static final int INDEX_b0 = 3;
  public static final int INDEX_b2 = 6;
  public static final int INDEX_b3 = 13;
  public static final int INDEX_b4 = 2;
  public static final int INDEX_b5 = 4;
  public static final int INDEX_b6 = 8;
  public static final int INDEX_b7 = 62;
  public static final int INDEX_c1 = 0;
  public static final int INDEX_c2 = 7;
  public static final int INDEX_c3 = 14;
  public static final int INDEX_c5 = 5;
  public static final int INDEX_c6 = 9;
  public static final int INDEX_c7 = 63;
  public static final int INDEX_d0 = 0;
  public static final int INDEX_d1 = 1;
  public static final int INDEX_d2 = 8;
  public static final int INDEX_d3 = 15;
  public static final int INDEX_d4 = 0;
  public static final int INDEX_d5 = 6;
  public static final int INDEX_d6 = 10;
  /**
   * INDEX_d7, at 64, is the largest value of any constant here. If a constant is used as a
   * position into an array, that array needs at least value plus one elements, so d7 would need
   * 65. STYLEABLE_B is that long; STYLEABLE_A, with 21 elements, is not.
   */
  public static final int INDEX_d7 = 64;
  public static final int INDEX_e0 = 1;
  public static final int INDEX_e2 = 9;
  public static final int INDEX_e3 = 16;
  public static final int INDEX_e4 = 1;
  public static final int INDEX_e5 = 7;
  public static final int INDEX_e6 = 11;
  public static final int INDEX_f0 = 2;
  public static final int INDEX_f1 = 0;
  public static final int INDEX_f2 = 10;
  /**
   * f3 is 19 right after e3 at 16, so no name ending in 3 holds 17 or 18. This run also restarts
   * at 0 at G3, Q3, T3, W3, Z3, i3 and v3, which is why so many names ending in 3 share small
   * values.
   */
  public static final int INDEX_f3 = 19;
  public static final int INDEX_f4 = 2;
  public static final int INDEX_f5 = 8;
  public static final int INDEX_f6 = 12;
  /**
   * f7 returns to 0 right after d7 reached 64, so f7, g7 and h7 hold 0, 1 and 2 like many other
   * names.
   */
  public static final int INDEX_f7 = 0;
  public static final int INDEX_g0 = 3;
  public static final int INDEX_g1 = 1;
  public static final int INDEX_g2 = 11;
  public static final int INDEX_g3 = 20;
  public static final int INDEX_g5 = 9;
  public static final int INDEX_g6 = 13;
  public static final int INDEX_g7 = 1;
  public static final int INDEX_h0 = 4;
  public static final int INDEX_h1 = 2;
  public static final int INDEX_h2 = 12;
  public static final int INDEX_h6 = 14;
  public static final int INDEX_h7 = 2;
  public static final int INDEX_i0 = 5;
  /**
   * i2 is 15 while h2 is 12, so no name ending in 2 holds 13 or 14.
   */
  public static final int INDEX_i2 = 15;
  public static final int INDEX_i3 = 0;
  public static final int INDEX_i4 = 0;
  public static final int INDEX_i6 = 15;
  public static final int INDEX_j0 = 6;
  public static final int INDEX_j1 = 0;
  public static final int INDEX_j2 = 16;
  public static final int INDEX_j3 = 1;
  public static final int INDEX_j4 = 1;
  public static final int INDEX_j6 = 16;
  public static final int INDEX_k0 = 7;
  public static final int INDEX_k1 = 1;
  public static final int INDEX_k3 = 2;
  public static final int INDEX_k4 = 2;
  public static final int INDEX_k6 = 17;
  /**
   * INDEX_l restarts at 0 even though INDEX_G and INDEX_I already hold 0, which makes three names
   * with no digit suffix that hold 0.
   */
  public static final int INDEX_l = 0;
  public static final int INDEX_l0 = 8;
  public static final int INDEX_l1 = 2;
  public static final int INDEX_l2 = 0;
  public static final int INDEX_l5 = 0;
  public static final int INDEX_l6 = 18;
  public static final int INDEX_m = 1;
  public static final int INDEX_m0 = 9;
  public static final int INDEX_m1 = 3;
  public static final int INDEX_m3 = 1;
  public static final int INDEX_m5 = 1;
  public static final int INDEX_m6 = 19;
  public static final int INDEX_n = 2;
  public static final int INDEX_n0 = 10;
  public static final int INDEX_n1 = 4;
  public static final int INDEX_n2 = 9;
  public static final int INDEX_n3 = 2;
  public static final int INDEX_n5 = 2;
  public static final int INDEX_n6 = 20;
  public static final int INDEX_o = 3;
  public static final int INDEX_o0 = 11;
  public static final int INDEX_o1 = 5;
  public static final int INDEX_o2 = 10;
  public static final int INDEX_o3 = 3;
  public static final int INDEX_o5 = 3;
  public static final int INDEX_o6 = 21;
  public static final int INDEX_p = 4;
  public static final int INDEX_p0 = 12;
  public static final int INDEX_p1 = 6;
  public static final int INDEX_p3 = 4;
  public static final int INDEX_p5 = 4;
  public static final int INDEX_p6 = 22;
  public static final int INDEX_q = 5;
  public static final int INDEX_q0 = 13;
  public static final int INDEX_q1 = 7;
  public static final int INDEX_q3 = 6;
  public static final int INDEX_q5 = 5;
  public static final int INDEX_q6 = 23;
  public static final int INDEX_r = 6;
  public static final int INDEX_r0 = 14;
  public static final int INDEX_r1 = 8;
  public static final int INDEX_r3 = 7;
  public static final int INDEX_r5 = 6;
  public static final int INDEX_r6 = 24;
  public static final int INDEX_s = 7;
  public static final int INDEX_s0 = 15;
  public static final int INDEX_s1 = 9;
  public static final int INDEX_s2 = 0;
  public static final int INDEX_s3 = 8;
  public static final int INDEX_s5 = 7;
  public static final int INDEX_s6 = 25;
  public static final int INDEX_t0 = 16;
  public static final int INDEX_t1 = 10;
  public static final int INDEX_t2 = 1;
  public static final int INDEX_t3 = 9;
  public static final int INDEX_t6 = 26;
  public static final int INDEX_u0 = 17;
  public static final int INDEX_u1 = 11;
  public static final int INDEX_u2 = 2;
  public static final int INDEX_u6 = 27;
  public static final int INDEX_v = 0;
  public static final int INDEX_v0 = 18;
  public static final int INDEX_v1 = 12;
  public static final int INDEX_v3 = 0;
  public static final int INDEX_v4 = 0;
  public static final int INDEX_v6 = 28;
  public static final int INDEX_w = 1;
  public static final int INDEX_w0 = 19;
  public static final int INDEX_w1 = 13;
  public static final int INDEX_w3 = 1;
  public static final int INDEX_w4 = 1;
  public static final int INDEX_w6 = 29;
  public static final int INDEX_x0 = 20;
  public static final int INDEX_x1 = 14;
  public static final int INDEX_x3 = 2;
  public static final int INDEX_x4 = 2;
  public static final int INDEX_x6 = 30;
  public static final int INDEX_y0 = 21;
  public static final int INDEX_y1 = 15;
  public static final int INDEX_y3 = 3;
  public static final int INDEX_y4 = 3;
  public static final int INDEX_y6 = 31;
  public static final int INDEX_z0 = 22;
  public static final int INDEX_z1 = 16;
  public static final int INDEX_z3 = 4;
  public static final int INDEX_z4 = 4;
  public static final int INDEX_z6 = 32;
  /**
   * Unlike the INDEX_ constants, arrays are not constant variables. Each STYLEABLE_ field is
   * assigned once in the static initializer, which runs on the first read of any such field and
   * builds every array at that moment. final fixes only the reference, so any reader can still
   * assign an element, and that write would be seen by every later reader. This array has 21
   * elements, so valid positions are 0 to 20.
   */
  public static final int[] STYLEABLE_A = new int[]{
          16842804, 2130968647, 2130968648, 2130968649, 2130968650, 2130968651, 2130968932, 2130968933, 2130968934, 2130968935, 2130968937, 2130968938, 2130968939, 2130968940, 2130968994, 2130969027, 2130969036, 2130969129, 2130969216, 2130969575, 2130969610
  };
  /**
   * Shares its first 16 elements, positions 0 to 15, with STYLEABLE_C2 and has the same length of
   * 21. It ends with 2130969701 through 2130969705, while STYLEABLE_C2 ends with 2130969699 and
   * 2130969701 through 2130969704. Position 16 therefore holds 2130969701 here and 2130969699
   * there.
   */
  public static final int[] STYLEABLE_A2 = new int[]{
          16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968896, 2130969040, 2130969333, 2130969335, 2130969674, 2130969676, 2130969701, 2130969702, 2130969703, 2130969704, 2130969705
  };
  /**
   * Three elements, positions 0 to 2. 16842994 sits at position 1 here but at position 0 in
   * STYLEABLE_g, so an equal value can sit at different positions in different arrays.
   */
  public static final int[] STYLEABLE_A5 = new int[]{
          16842754, 16842994, 16843087
  };
  /**
   * With 127 elements, positions 0 to 126, this is the longest array in the file. Like every array
   * here, its values run in ascending order, so a binary search such as Arrays.binarySearch finds
   * each one; a value inserted out of order would break such a search. It skips 2130968591, which
   * STYLEABLE_m4 holds, so the set of values differs from array to array.
   */
  public static final int[] STYLEABLE_B = new int[]{
          16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968615, 2130968622, 2130968623, 2130968624, 2130968625, 2130968646, 2130968690, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968717, 2130968718, 2130968752, 2130968761, 2130968815, 2130968816, 2130968817, 2130968818, 2130968819, 2130968820, 2130968821, 2130968829, 2130968830, 2130968837, 2130968875, 2130968917, 2130968918, 2130968919, 2130968925, 2130968927, 2130968942, 2130968943, 2130968945, 2130968946, 2130968947, 2130969061, 2130969078, 2130969220, 2130969221, 2130969222, 2130969223, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969232, 2130969233, 2130969234, 2130969374, 2130969375, 2130969376, 2130969415, 2130969417, 2130969433, 2130969435, 2130969436, 2130969437, 2130969467, 2130969468, 2130969469, 2130969470, 2130969501, 2130969502, 2130969542, 2130969586, 2130969588, 2130969589, 2130969590, 2130969592, 2130969593, 2130969594, 2130969595, 2130969604, 2130969605, 2130969654, 2130969655, 2130969656, 2130969657, 2130969689, 2130969706, 2130969707, 2130969708, 2130969709, 2130969710, 2130969711, 2130969712, 2130969713, 2130969714, 2130969715
  };
  public static final int[] STYLEABLE_B2 = new int[]{
          2130968896, 2130968931, 2130969040, 2130969122, 2130969335, 2130969382, 2130969384, 2130969385, 2130969386, 2130969387, 2130969494, 2130969674
  };
  /**
   * Has 26 elements starting at 2130969544. The values climb by one up to 2130969566 at position
   * 22, then skip 2130969567, so 2130969568 sits at position 23 and the last value, 2130969570, at
   * position 25. Past position 22, value minus 2130969544 no longer gives the position.
   */
  public static final int[] STYLEABLE_B5 = new int[]{
          2130969544, 2130969545, 2130969546, 2130969547, 2130969548, 2130969549, 2130969550, 2130969551, 2130969552, 2130969553, 2130969554, 2130969555, 2130969556, 2130969557, 2130969558, 2130969559, 2130969560, 2130969561, 2130969562, 2130969563, 2130969564, 2130969565, 2130969566, 2130969568, 2130969569, 2130969570
  };
  public static final int[] STYLEABLE_C = new int[]{
          2130968656, 2130968666, 2130968668, 2130969063, 2130969286, 2130969348, 2130969688
  };
  public static final int[] STYLEABLE_C2 = new int[]{
          16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968896, 2130969040, 2130969333, 2130969335, 2130969674, 2130969676, 2130969699, 2130969701, 2130969702, 2130969703, 2130969704
  };
  public static final int[] STYLEABLE_C5 = new int[]{
          16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969027, 2130969036, 2130969575, 2130969610
  };
  public static final int[] STYLEABLE_D = new int[]{
          16843065, 2130969053, 2130969087, 2130969300, 2130969479, 2130969481, 2130969664, 2130969667, 2130969669
  };
  /**
   * Two consecutive values, at positions 0 and 1.
   */
  public static final int[] STYLEABLE_D1 = new int[]{
          2130969138, 2130969139
  };
  public static final int[] STYLEABLE_D2 = new int[]{
          2130969040, 2130969335, 2130969336, 2130969337, 2130969351, 2130969353, 2130969354, 2130969678, 2130969679, 2130969680, 2130969691, 2130969692, 2130969693
  };
  public static final int[] STYLEABLE_E = new int[]{
          2130968664, 2130968948, 2130968981, 2130968982, 2130968983, 2130968984, 2130968985, 2130969056, 2130969367, 2130969369, 2130969370
  };
  /**
   * Shares its long middle run from 2130969140 with STYLEABLE_I1, STYLEABLE_J1 and STYLEABLE_L1.
   * In all four arrays the run skips 2130969186 and 2130969189 to 2130969191. This array alone
   * also skips 2130969174, so values after it sit one position earlier than the gap-free count
   * would give.
   */
  public static final int[] STYLEABLE_E2 = new int[]{
          16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968670, 2130968671, 2130968672, 2130968751, 2130968855, 2130968856, 2130969044, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969187, 2130969188, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969201, 2130969211, 2130969287, 2130969293, 2130969299, 2130969303
  };
  /**
   * A single element, so 0 is the only valid position and any other index throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final int[] STYLEABLE_F = new int[]{
          2130969100
  };
  public static final int[] STYLEABLE_F2 = new int[]{
          16842927, 16842948, 16843046, 16843047, 16843048, 2130968921, 2130968926, 2130969295, 2130969485
  };
  public static final int[] STYLEABLE_F3 = new int[]{
          16843237, 2130968736, 2130968755, 2130968757, 2130968758, 2130968759, 2130969448, 2130969474, 2130969477, 2130969520, 2130969526, 2130969527
  };
  public static final int[] STYLEABLE_G1 = new int[]{
          16843173, 16843551, 2130968629
  };
  public static final int[] STYLEABLE_G2 = new int[]{
          16842931, 16842996, 16842997, 16843137
  };
  public static final int[] STYLEABLE_G4 = new int[]{
          2130969047, 2130969297
  };
  public static final int[] STYLEABLE_H = new int[]{
          16843039, 16843840, 2130968664, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968683, 2130968684, 2130968685, 2130969042, 2130969367, 2130969369, 2130969370, 2130969373, 2130969474, 2130969477
  };
  public static final int[] STYLEABLE_H1 = new int[]{
          16843015, 2130968712, 2130968719, 2130968720
  };
  public static final int[] STYLEABLE_H2 = new int[]{
          2130969085, 2130969089
  };
  public static final int[] STYLEABLE_H4 = new int[]{
          16842964, 16842973, 16843039, 2130968948, 2130969047, 2130969097, 2130969099, 2130969101, 2130969102, 2130969103, 2130969104, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969117, 2130969120, 2130969296, 2130969474, 2130969477
  };
  /**
   * Holds 124 elements. It contains 2130969158 and 2130969181, both of which STYLEABLE_L1 skips,
   * while STYLEABLE_L1 holds 16843189 and 16843190, which are absent here. Shared values therefore
   * sit at different positions in the two arrays.
   */
  public static final int[] STYLEABLE_I1 = new int[]{
          16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968632, 2130968633, 2130968670, 2130968671, 2130968672, 2130968751, 2130968855, 2130968856, 2130968931, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025, 2130969044, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969187, 2130969188, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969201, 2130969211, 2130969333, 2130969334, 2130969382, 2130969408, 2130969413, 2130969427, 2130969428, 2130969429, 2130969672, 2130969674, 2130969676, 2130969694
  };
  public static final int[] STYLEABLE_I2 = new int[]{
          16843436, 16843437
  };
  public static final int[] STYLEABLE_I4 = new int[]{
          2130968794, 2130969571
  };
  public static final int[] STYLEABLE_J1 = new int[]{
          16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968670, 2130968671, 2130968672, 2130968751, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 2130968852, 2130968855, 2130968856, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025, 2130969044, 2130969131, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969187, 2130969188, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969201, 2130969206, 2130969211
  };
  /**
   * Four consecutive values from 2130968657 to 2130968660. Unlike STYLEABLE_B5, position equals
   * value minus 2130968657 for every element.
   */
  public static final int[] STYLEABLE_J2 = new int[]{
          2130968657, 2130968658, 2130968659, 2130968660
  };
  public static final int[] STYLEABLE_J4 = new int[]{
          2130968645, 2130968928, 2130968929, 2130968930, 2130969215, 2130969283, 2130969292, 2130969338, 2130969346, 2130969357, 2130969449, 2130969504, 2130969505, 2130969506, 2130969507, 2130969508, 2130969660, 2130969661, 2130969662
  };
  public static final int[] STYLEABLE_K1 = new int[]{
          2130968858, 2130969412
  };
  public static final int[] STYLEABLE_K2 = new int[]{
          2130969255, 2130969256, 2130969257, 2130969258, 2130969259
  };
  public static final int[] STYLEABLE_K4 = new int[]{
          16843126, 16843465, 2130969360
  };
  /**
   * Holds 122 elements. Its run from 2130969140 skips 2130969158 and 2130969181, so after each gap
   * the later values move one position earlier relative to that run in STYLEABLE_I1. A position
   * taken from one of these arrays cannot be reused for the other.
   */
  public static final int[] STYLEABLE_L1 = new int[]{
          16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968632, 2130968633, 2130968670, 2130968671, 2130968672, 2130968751, 2130968851, 2130968855, 2130968856, 2130968916, 2130968931, 2130969007, 2130969008, 2130969009, 2130969010, 2130969011, 2130969012, 2130969013, 2130969014, 2130969015, 2130969016, 2130969017, 2130969018, 2130969019, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025, 2130969044, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144, 2130969145, 2130969146, 2130969147, 2130969148, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153, 2130969154, 2130969155, 2130969156, 2130969157, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969182, 2130969183, 2130969184, 2130969185, 2130969187, 2130969188, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969201, 2130969211, 2130969333, 2130969334, 2130969382, 2130969408, 2130969413, 2130969429, 2130969674, 2130969676
  };
  /**
   * One element, 16843296, which STYLEABLE_V4 also holds at position 2.
   */
  public static final int[] STYLEABLE_L2 = new int[]{
          16843296
  };
  public static final int[] STYLEABLE_L4 = new int[]{
          2130969517
  };
  public static final int[] STYLEABLE_M1 = new int[]{
          2130969124, 2130969523
  };
  public static final int[] STYLEABLE_M4 = new int[]{
          16842972, 16843551, 2130969174, 2130969333, 2130969694
  };
  /**
   * Holds 2130969186, the value skipped by the long runs in STYLEABLE_E2, STYLEABLE_I1,
   * STYLEABLE_J1 and STYLEABLE_L1. Its first value, 16842931, is also the sole element of
   * STYLEABLE_b.
   */
  public static final int[] STYLEABLE_N1 = new int[]{
          16842931, 2130969135, 2130969136, 2130969137, 2130969186, 2130969199, 2130969200
  };
  public static final int[] STYLEABLE_N2 = new int[]{
          16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968664, 2130968665, 2130968882, 2130968948, 2130969065, 2130969067, 2130969068, 2130969069, 2130969071, 2130969072, 2130969448, 2130969474, 2130969477, 2130969526, 2130969527
  };
  /**
   * One element, 2130969278, which STYLEABLE_e1 also holds at position 1.
   */
  public static final int[] STYLEABLE_N4 = new int[]{
          2130969278
  };
  public static final int[] STYLEABLE_O1 = new int[]{
          2130968644, 2130968897, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902, 2130968904, 2130968905, 2130968906, 2130969298
  };
  public static final int[] STYLEABLE_P1 = new int[]{
          2130968642, 2130968643, 2130968669, 2130968814, 2130968936, 2130969041, 2130969500, 2130969622
  };
  /**
   * Same two values as STYLEABLE_S3, but the two fields hold separate array objects. == between
   * them is false while Arrays.equals is true, and a write to one would not show in the other.
   */
  public static final int[] STYLEABLE_P3 = new int[]{
          2130968719, 2130969686
  };
  public static final int[] STYLEABLE_P4 = new int[]{
          2130969301, 2130969687
  };
  public static final int[] STYLEABLE_Q1 = new int[]{
          2130968810, 2130968948, 2130968978, 2130969054, 2130969486, 2130969490
  };
  public static final int[] STYLEABLE_Q4 = new int[]{
          2130969366, 2130969372
  };
  public static final int[] STYLEABLE_Q5 = new int[]{
          2130969608
  };
  public static final int[] STYLEABLE_R1 = new int[]{
          2130968675, 2130968676
  };
  public static final int[] STYLEABLE_R4 = new int[]{
          16842948, 16842987, 16842993, 2130968988, 2130968989, 2130968990, 2130968991, 2130968992, 2130969133, 2130969447, 2130969499, 2130969510
  };
  public static final int[] STYLEABLE_S0 = new int[]{
          2130968754, 2130968773, 2130968774, 2130968775, 2130969471, 2130969492, 2130969493
  };
  public static final int[] STYLEABLE_S3 = new int[]{
          2130968719, 2130969686
  };
  public static final int[] STYLEABLE_S4 = new int[]{
          2130969094
  };
  public static final int[] STYLEABLE_S5 = new int[]{
          16842766, 16842906, 16843039, 16843071, 16843088, 2130968695, 2130968696, 2130968697, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968703, 2130968704, 2130968705, 2130968888, 2130968889, 2130968890, 2130968891, 2130968892, 2130968893, 2130968952, 2130968953, 2130968954, 2130968955, 2130968956, 2130968957, 2130968961, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968970, 2130969049, 2130969050, 2130969051, 2130969052, 2130969057, 2130969058, 2130969059, 2130969060, 2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969409, 2130969410, 2130969411, 2130969418, 2130969419, 2130969420, 2130969474, 2130969477, 2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969536, 2130969537, 2130969538
  };
  public static final int[] STYLEABLE_T4 = new int[]{
          2130968682
  };
  public static final int[] STYLEABLE_U1 = new int[]{
          16842766, 2130968664, 2130968665, 2130968689, 2130968948, 2130968960, 2130968986, 2130968987, 2130969054, 2130969064, 2130969289, 2130969422, 2130969448, 2130969474, 2130969477, 2130969486, 2130969685
  };
  /**
   * The pair 2130969474 and 2130969477 also appears inside STYLEABLE_H, STYLEABLE_N2, STYLEABLE_S5
   * and STYLEABLE_U1, among others, at varying positions; here it occupies positions 0 and 1.
   */
  public static final int[] STYLEABLE_V3 = new int[]{
          2130969474, 2130969477
  };
  public static final int[] STYLEABLE_V4 = new int[]{
          16842970, 16843039, 16843296, 16843364, 2130968800, 2130968850, 2130968912, 2130969043, 2130969073, 2130969130, 2130969430, 2130969431, 2130969465, 2130969466, 2130969529, 2130969539, 2130969695
  };
  /**
   * Ten elements: 2130968877 to 2130968881, then 2130968883 to 2130968887. 2130968882 is absent
   * here, though STYLEABLE_N2 holds it.
   */
  public static final int[] STYLEABLE_W4 = new int[]{
          2130968877, 2130968878, 2130968879, 2130968880, 2130968881, 2130968883, 2130968884, 2130968885, 2130968886, 2130968887
  };
  public static final int[] STYLEABLE_Y3 = new int[]{
          16843958, 16844159, 2130969216
  };
  public static final int[] STYLEABLE_Z = new int[]{
          2130968628
  };
  public static final int[] STYLEABLE_a = new int[]{
          2130968655, 2130968662, 2130968663, 2130968860, 2130968861, 2130968862, 2130968863, 2130968864, 2130968865, 2130968903, 2130968920, 2130968921, 2130968948, 2130969048, 2130969055, 2130969061, 2130969062, 2130969065, 2130969086, 2130969105, 2130969235, 2130969343, 2130969416, 2130969424, 2130969425, 2130969530, 2130969534, 2130969640, 2130969652
  };
  public static final int[] STYLEABLE_a0 = new int[]{
          16843071, 16843072, 2130968733, 2130968734, 2130968735, 2130968737, 2130968738, 2130968739, 2130968866, 2130968867, 2130968869, 2130968870, 2130968872
  };
  public static final int[] STYLEABLE_a1 = new int[]{
          2130969088, 2130969090, 2130969092
  };
  /**
   * One element. 16842931 is also the first element of STYLEABLE_G2 and STYLEABLE_N1.
   */
  public static final int[] STYLEABLE_b = new int[]{
          16842931
  };
  public static final int[] STYLEABLE_b1 = new int[]{
          2130968796, 2130968799
  };
  public static final int[] STYLEABLE_c = new int[]{
          16843071
  };
  public static final int[] STYLEABLE_c0 = new int[]{
          16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968755, 2130968756, 2130968759, 2130968760, 2130968762, 2130968763, 2130968764, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968777, 2130968778, 2130968779, 2130968781, 2130968800, 2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130968806, 2130968960, 2130969054, 2130969066, 2130969070, 2130969448, 2130969474, 2130969477, 2130969486, 2130969606, 2130969615
  };
  /**
   * Shares its last two values, 16844159 and 2130969216, with STYLEABLE_Y3. Its first value is
   * 16842804 where STYLEABLE_Y3 has 16843958, so position 0 differs while positions 1 and 2 match.
   */
  public static final int[] STYLEABLE_c4 = new int[]{
          16842804, 16844159, 2130969216
  };
  /**
   * Zero elements. Its length is 0, a loop over it runs no times, and any index throws
   * ArrayIndexOutOfBoundsException; it is still a real array, not null.
   */
  public static final int[] STYLEABLE_d = new int[0];
  public static final int[] STYLEABLE_e = new int[]{
          2130968655, 2130968662, 2130968807, 2130969048, 2130969534, 2130969652
  };
  public static final int[] STYLEABLE_e1 = new int[]{
          2130968797, 2130969278, 2130969472
  };
  public static final int[] STYLEABLE_e7 = new int[]{
          16842804, 2130968958, 2130968959
  };
  public static final int[] STYLEABLE_f = new int[]{
          2130968968, 2130969093
  };
  public static final int[] STYLEABLE_g = new int[]{
          16842994, 2130968714, 2130968715, 2130969224, 2130969225, 2130969339, 2130969489, 2130969491
  };
  public static final int[] STYLEABLE_g4 = new int[]{
          2130968798, 2130969123
  };
  /**
   * Same six values, in the same order, as STYLEABLE_v5, yet the two fields are distinct objects,
   * so identity checks between them fail.
   */
  public static final int[] STYLEABLE_h = new int[]{
          16843036, 16843156, 16843157, 16843158, 16843532, 16843533
  };
  public static final int[] STYLEABLE_h3 = new int[]{
          2130968753, 2130969471, 2130969493
  };
  public static final int[] STYLEABLE_h4 = new int[]{
          2130969342, 2130969531, 2130969641
  };
  public static final int[] STYLEABLE_h5 = new int[]{
          2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130968871, 2130968872, 2130969474, 2130969477, 2130969526, 2130969527
  };
  public static final int[] STYLEABLE_i = new int[]{
          16842960, 16843161
  };
  public static final int[] STYLEABLE_i1 = new int[]{
          2130968811, 2130968812, 2130968873, 2130968971, 2130968972, 2130968973, 2130968974, 2130968975, 2130968976, 2130968977, 2130968980, 2130969038, 2130969291, 2130969462, 2130969464, 2130969525, 2130969640, 2130969642, 2130969643, 2130969653
  };
  public static final int[] STYLEABLE_i5 = new int[]{
          16842766, 16842788, 16843078, 16843486, 16843487, 2130969045, 2130969046, 2130969126, 2130969127, 2130969623, 2130969624, 2130969625, 2130969626, 2130969627, 2130969631, 2130969632, 2130969633, 2130969637, 2130969664, 2130969665, 2130969666, 2130969668
  };
  public static final int[] STYLEABLE_i7 = new int[]{
          16842927, 16843072, 2130968713, 2130968808, 2130968809, 2130968860, 2130968861, 2130968862, 2130968863, 2130968864, 2130968865, 2130969235, 2130969236, 2130969285, 2130969296, 2130969340, 2130969341, 2130969416, 2130969530, 2130969532, 2130969533, 2130969640, 2130969644, 2130969645, 2130969646, 2130969647, 2130969648, 2130969649, 2130969650, 2130969651
  };
  public static final int[] STYLEABLE_j = new int[]{
          16843161, 16843849, 16843850, 16843851
  };
  public static final int[] STYLEABLE_j5 = new int[]{
          2130969496, 2130969497, 2130969498
  };
  public static final int[] STYLEABLE_j7 = new int[]{
          16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968664
  };
  public static final int[] STYLEABLE_k = new int[]{
          16842964, 16843919, 16844096, 2130968948, 2130968969, 2130969213, 2130969214, 2130969524
  };
  /**
   * Its only element, 2130968675, is also position 0 of STYLEABLE_R1, which adds 2130968676 at
   * position 1.
   */
  public static final int[] STYLEABLE_k2 = new int[]{
          2130968675
  };
  public static final int[] STYLEABLE_k5 = new int[]{
          16843039, 2130968612, 2130968635, 2130968661, 2130968664, 2130968665, 2130968948, 2130969284
  };
  /**
   * Twelve elements, every one of which STYLEABLE_z2 also holds: 16843552 through 16843560,
   * 16843770, 16843840 and 2130969672.
   */
  public static final int[] STYLEABLE_k7 = new int[]{
          16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969672
  };
  /**
   * Ends with 2130969718, the largest value in the file. That value is still below
   * Integer.MAX_VALUE, 2147483647, so every value here fits in a positive int.
   */
  public static final int[] STYLEABLE_l3 = new int[]{
          16843277, 2130968907, 2130968908, 2130968909, 2130968910, 2130969347, 2130969434, 2130969716, 2130969717, 2130969718
  };
  public static final int[] STYLEABLE_l4 = new int[]{
          16842766, 16842960, 16843156, 16843230, 16843231, 16843232
  };
  public static final int[] STYLEABLE_l7 = new int[]{
          16842960, 2130968652, 2130968853, 2130968854, 2130968944, 2130969132, 2130969330, 2130969382, 2130969511, 2130969673, 2130969675
  };
  public static final int[] STYLEABLE_m2 = new int[]{
          16842927, 2130968995, 2130968996, 2130968997, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002, 2130969114, 2130969217
  };
  /**
   * Opens with 16842754 at position 0, as STYLEABLE_A5 does. It also holds 2130968591, the value
   * STYLEABLE_B skips.
   */
  public static final int[] STYLEABLE_m4 = new int[]{
          16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968630, 2130968859, 2130969071, 2130969072, 2130969350, 2130969480, 2130969659
  };
  public static final int[] STYLEABLE_m7 = new int[]{
          2130968857, 2130969443, 2130969444, 2130969445, 2130969446
  };
  public static final int[] STYLEABLE_n4 = new int[]{
          16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969421, 2130969528
  };
  public static final int[] STYLEABLE_n7 = new int[]{
          16842752, 16842970, 2130969368, 2130969371, 2130969620
  };
  /**
   * Six consecutive values, 2130969304 to 2130969309, at positions 0 to 5.
   */
  public static final int[] STYLEABLE_o4 = new int[]{
          2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309
  };
  public static final int[] STYLEABLE_o7 = new int[]{
          16842964, 2130968664, 2130968665
  };
  /**
   * Seven consecutive values, 2130969028 to 2130969034, at positions 0 to 6.
   */
  public static final int[] STYLEABLE_p2 = new int[]{
          2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969033, 2130969034
  };
  public static final int[] STYLEABLE_p4 = new int[]{
          2130968632, 2130968633, 2130968931, 2130969332, 2130969334, 2130969382, 2130969427, 2130969428, 2130969429, 2130969674
  };
  public static final int[] STYLEABLE_p7 = new int[]{
          16842948
  };
  public static final int[] STYLEABLE_q2 = new int[]{
          16844082, 16844083, 16844095, 16844143, 16844144, 2130969026, 2130969035, 2130969036, 2130969037, 2130969681
  };
  public static final int[] STYLEABLE_q4 = new int[]{
          2130969352, 2130969355
  };
  public static final int[] STYLEABLE_q7 = new int[]{
          16842960, 16842994, 16842995
  };
  public static final int[] STYLEABLE_r2 = new int[]{
          16843017, 16843264, 2130969039
  };
  public static final int[] STYLEABLE_r4 = new int[]{
          2130968640, 2130968895, 2130969131, 2130969310, 2130969333, 2130969487
  };
  public static final int[] STYLEABLE_s4 = new int[]{
          2130968911, 2130969132
  };
  /**
   * Four values, with 2130969520 absent, so 2130969521 sits at position 2 rather than 3.
   */
  public static final int[] STYLEABLE_t = new int[]{
          2130969518, 2130969519, 2130969521, 2130969522
  };
  public static final int[] STYLEABLE_t4 = new int[]{
          2130969572, 2130969573, 2130969574
  };
  public static final int[] STYLEABLE_t5 = new int[]{
          16842930, 16843126, 16843131, 16843362, 2130969416
  };
  public static final int[] STYLEABLE_u = new int[]{
          2130969208, 2130969209
  };
  public static final int[] STYLEABLE_u3 = new int[]{
          16843191, 16843192, 16843193, 16843194, 2130969098, 2130969107, 2130969108, 2130969115, 2130969116, 2130969120
  };
  public static final int[] STYLEABLE_u4 = new int[]{
          2130968664, 2130968948, 2130969097, 2130969102, 2130969103, 2130969106, 2130969118, 2130969119, 2130969120, 2130969128, 2130969296
  };
  public static final int[] STYLEABLE_u5 = new int[]{
          16842960, 2130968857
  };
  public static final int[] STYLEABLE_v2 = new int[]{
          16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051
  };
  public static final int[] STYLEABLE_v5 = new int[]{
          16843036, 16843156, 16843157, 16843158, 16843532, 16843533
  };
  public static final int[] STYLEABLE_w2 = new int[]{
          16843173, 16844052
  };
  /**
   * One element, 16843161. STYLEABLE_i holds it at position 1 and STYLEABLE_j at position 0.
   */
  public static final int[] STYLEABLE_w5 = new int[]{
          16843161
  };
  public static final int[] STYLEABLE_x = new int[]{
          16843033, 2130969509, 2130969638, 2130969639
  };
  public static final int[] STYLEABLE_x2 = new int[]{
          2130968631, 2130968686, 2130968706, 2130968874, 2130968894, 2130969079, 2130969080, 2130969081, 2130969082, 2130969361, 2130969450, 2130969451, 2130969458, 2130969696
  };
  public static final int[] STYLEABLE_x5 = new int[]{
          2130968913
  };
  public static final int[] STYLEABLE_y = new int[]{
          16843074, 2130969634, 2130969635, 2130969636
  };
  public static final int[] STYLEABLE_y2 = new int[]{
          2130969367, 2130969369, 2130969370, 2130969373
  };
  public static final int[] STYLEABLE_y5 = new int[]{
          16843044, 16843045, 16843074, 2130969488, 2130969503, 2130969540, 2130969541, 2130969543, 2130969628, 2130969629, 2130969630, 2130969663, 2130969670, 2130969671
  };
  public static final int[] STYLEABLE_z = new int[]{
          16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
  };
  /**
   * Starts with 16843551, which STYLEABLE_k7 lacks, so shared values sit later here. 16843552 is
   * position 0 in STYLEABLE_k7 but position 1 here, and 2130969672 moves from position 11 there to
   * 16 here.
   */
  public static final int[] STYLEABLE_z2 = new int[]{
          16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968896, 2130969040, 2130969333, 2130969335, 2130969672, 2130969674, 2130969676
  };
  /**
   * The last field: one element, 2130969686, which is also the last element of STYLEABLE_P3 and
   * STYLEABLE_S3.
   */
  public static final int[] STYLEABLE_z5 = new int[]{
          2130969686
  };
}
