/**
 * Holds a large block of fixed numeric and boolean constants, plus a few mutable layout values
 * that setLocale rewrites for one of five language codes. The constants never change. The
 * non-final statics start at the defaults written here and are overwritten in place when setLocale
 * matches EN, GER, IT, SP or FR exactly; it stops at the first match, and an unrecognised code
 * changes nothing. Every recognised code gives the same ten menu values. The prompt heights, label
 * offsets and hint position differ per code, and no field is reset first, so values from an
 * earlier call survive a later call that does not set them.
 */
class LocaleSettings
{
    /**
     * Every static final here has a constant initializer, so each is a compile-time constant.
     * javac copies the value into any class that reads it, so changing one means recompiling those
     * readers, not only this class. When a false boolean constant is used as an if condition,
     * javac may also leave the guarded code out of the class file.
     */
    static final boolean CONST_1 = false;
    static final boolean CONST_2 = false;
    static final boolean CONST_3 = true;
    static final boolean CONST_4 = true;
    static final boolean CONST_5 = false;
    static final boolean CONST_6 = false;
    static final boolean CONST_7 = false;
    static final boolean CONST_8 = false;
    static final boolean CONST_9 = false;
    static final boolean CONST_10 = false;
    static final boolean CONST_11 = false;
    static final boolean CONST_12 = false;
    static final boolean CONST_13 = false;
    static final boolean CONST_14 = false;
    static final boolean CONST_15 = true;
    static final boolean CONST_16 = true;
    /**
     * CONST_17 and CONST_18 are both 1, and many later names repeat values used elsewhere in the
     * class. A number seen while debugging therefore does not tell which name produced it.
     */
    static final byte CONST_17 = 1;
    static final byte CONST_18 = 1;
    static final int CONST_19 = 4;
    static final int CONST_20 = 15;
    static final int CONST_21 = 128;
    static final int CONST_22 = 116;
    static final int CONST_23 = 64;
    static final int CONST_24 = -2;
    static final int CONST_25 = 13;
    static final int CONST_26 = 600;
    static final byte CONST_27 = 4;
    static final int CONST_28 = 19;
    /**
     * From CONST_29 = 0 these climb by exactly one to CONST_111 = 82. From CONST_112 the gaps
     * become uneven (87, 91, 95, 99, 100 ...), so a name's suffix cannot be turned into its value
     * by subtracting a fixed offset.
     */
    static final int CONST_29 = 0;
    static final int CONST_30 = 1;
    static final int CONST_31 = 2;
    static final int CONST_32 = 3;
    static final int CONST_33 = 4;
    static final int CONST_34 = 5;
    static final int CONST_35 = 6;
    static final int CONST_36 = 7;
    static final int CONST_37 = 8;
    static final int CONST_38 = 9;
    static final int CONST_39 = 10;
    static final int CONST_40 = 11;
    static final int CONST_41 = 12;
    static final int CONST_42 = 13;
    static final int CONST_43 = 14;
    static final int CONST_44 = 15;
    static final int CONST_45 = 16;
    static final int CONST_46 = 17;
    static final int CONST_47 = 18;
    static final int CONST_48 = 19;
    static final int CONST_49 = 20;
    static final int CONST_50 = 21;
    static final int CONST_51 = 22;
    static final int CONST_52 = 23;
    static final int CONST_53 = 24;
    static final int CONST_54 = 25;
    static final int CONST_55 = 26;
    static final int CONST_56 = 27;
    static final int CONST_57 = 28;
    static final int CONST_58 = 29;
    static final int CONST_59 = 30;
    static final int CONST_60 = 31;
    static final int CONST_61 = 32;
    static final int CONST_62 = 33;
    static final int CONST_63 = 34;
    static final int CONST_64 = 35;
    static final int CONST_65 = 36;
    static final int CONST_66 = 37;
    static final int CONST_67 = 38;
    static final int CONST_68 = 39;
    static final int CONST_69 = 40;
    static final int CONST_70 = 41;
    static final int CONST_71 = 42;
    static final int CONST_72 = 43;
    static final int CONST_73 = 44;
    static final int CONST_74 = 45;
    static final int CONST_75 = 46;
    static final int CONST_76 = 47;
    static final int CONST_77 = 48;
    static final int CONST_78 = 49;
    static final int CONST_79 = 50;
    static final int CONST_80 = 51;
    static final int CONST_81 = 52;
    static final int CONST_82 = 53;
    static final int CONST_83 = 54;
    static final int CONST_84 = 55;
    static final int CONST_85 = 56;
    static final int CONST_86 = 57;
    static final int CONST_87 = 58;
    static final int CONST_88 = 59;
    static final int CONST_89 = 60;
    static final int CONST_90 = 61;
    static final int CONST_91 = 62;
    static final int CONST_92 = 63;
    static final int CONST_93 = 64;
    static final int CONST_94 = 65;
    static final int CONST_95 = 66;
    static final int CONST_96 = 67;
    static final int CONST_97 = 68;
    static final int CONST_98 = 69;
    static final int CONST_99 = 70;
    static final int CONST_100 = 71;
    static final int CONST_101 = 72;
    static final int CONST_102 = 73;
    static final int CONST_103 = 74;
    static final int CONST_104 = 75;
    static final int CONST_105 = 76;
    static final int CONST_106 = 77;
    static final int CONST_107 = 78;
    static final int CONST_108 = 79;
    static final int CONST_109 = 80;
    static final int CONST_110 = 81;
    static final int CONST_111 = 82;
    static final int CONST_112 = 87;
    static final int CONST_113 = 91;
    static final int CONST_114 = 95;
    static final int CONST_115 = 99;
    static final int CONST_116 = 100;
    static final int CONST_117 = 101;
    static final int CONST_118 = 102;
    static final int CONST_119 = 110;
    static final int CONST_120 = 117;
    static final int CONST_121 = 120;
    static final int CONST_122 = 127;
    static final int CONST_123 = 128;
    static final int CONST_124 = 129;
    static final int CONST_125 = 130;
    static final int CONST_126 = 131;
    static final int CONST_127 = 132;
    static final int CONST_128 = 133;
    static final int CONST_129 = 136;
    static final int CONST_130 = 137;
    static final int CONST_131 = 138;
    static final int CONST_132 = 140;
    static final int CONST_133 = 144;
    static final int CONST_134 = 145;
    static final int CONST_135 = 150;
    static final int CONST_136 = 151;
    static final int CONST_137 = 161;
    static final int CONST_138 = 162;
    static final int CONST_139 = 163;
    static final int CONST_140 = 164;
    static final int CONST_141 = 165;
    static final int CONST_142 = 166;
    static final int CONST_143 = 167;
    static final int CONST_144 = 168;
    static final int CONST_145 = 169;
    static final int CONST_146 = 170;
    static final int CONST_147 = 171;
    static final int CONST_148 = 172;
    static final int CONST_149 = 173;
    static final int CONST_150 = 177;
    static final int CONST_151 = 55;
    /**
     * CONST_155 to CONST_173 count 0 to 18 as bytes, and CONST_174 starts again at 0. Equal values
     * from the two runs compare as equal, so a value alone does not show which run it came from.
     */
    static final int CONST_152 = 0;
    static final int CONST_153 = 1;
    static final int CONST_154 = 2;
    static final byte CONST_155 = 0;
    static final byte CONST_156 = 1;
    static final byte CONST_157 = 2;
    static final byte CONST_158 = 3;
    static final byte CONST_159 = 4;
    static final byte CONST_160 = 5;
    static final byte CONST_161 = 6;
    static final byte CONST_162 = 7;
    static final byte CONST_163 = 8;
    static final byte CONST_164 = 9;
    static final byte CONST_165 = 10;
    static final byte CONST_166 = 11;
    static final byte CONST_167 = 12;
    static final byte CONST_168 = 13;
    static final byte CONST_169 = 14;
    static final byte CONST_170 = 15;
    static final byte CONST_171 = 16;
    static final byte CONST_172 = 17;
    static final byte CONST_173 = 18;
    static final byte CONST_174 = 0;
    static final byte CONST_175 = 1;
    static final byte CONST_176 = 2;
    static final byte CONST_177 = 3;
    static final byte CONST_178 = 4;
    static final byte CONST_179 = 5;
    static final byte CONST_180 = 6;
    static final byte CONST_181 = 7;
    static final byte CONST_182 = 8;
    static final byte CONST_183 = 9;
    static final byte CONST_184 = 10;
    static final byte CONST_185 = 11;
    static final byte CONST_186 = 12;
    static final byte CONST_187 = 13;
    static final byte CONST_188 = 14;
    static final byte CONST_189 = 15;
    static final byte CONST_190 = 16;
    static final byte CONST_191 = 17;
    static final byte CONST_192 = 18;
    static final byte CONST_193 = 19;
    static final byte CONST_194 = 20;
    static final byte CONST_195 = 21;
    static final byte CONST_196 = 22;
    static final byte CONST_197 = 23;
    static final byte CONST_198 = 24;
    static final byte CONST_199 = 25;
    static final byte CONST_200 = 26;
    static final byte CONST_201 = 27;
    static final byte CONST_202 = 28;
    static final byte CONST_203 = 29;
    static final byte CONST_204 = 30;
    static final byte CONST_205 = 31;
    static final byte CONST_206 = 32;
    static final byte CONST_207 = 33;
    static final byte CONST_208 = 34;
    static final byte CONST_209 = 35;
    static final byte CONST_210 = 36;
    /**
     * This run goes straight from 36 to 40, so no name in it holds 37, 38 or 39.
     */
    static final byte CONST_211 = 40;
    static final byte CONST_212 = 41;
    static final byte CONST_213 = 42;
    static final byte CONST_214 = 43;
    static final byte CONST_215 = 44;
    static final byte CONST_216 = 0;
    static final byte CONST_217 = 1;
    static final int CONST_218 = 24;
    static final int CONST_219 = 13;
    static final int CONST_220 = 52;
    static final byte CONST_221 = 4;
    static final int CONST_222 = 4;
    static final int CONST_223 = 7;
    static final byte CONST_224 = 4;
    static final byte CONST_225 = 80;
    static final byte CONST_226 = 74;
    static final byte CONST_227 = 75;
    static final byte CONST_228 = 76;
    static final byte CONST_229 = 77;
    /**
     * From CONST_230 = 72 the values drop by exactly 16 each step, through 56, 40 and 24, down to
     * 8. The entries just before (80, 74 to 77) and just after (0) do not follow that step.
     */
    static final byte CONST_230 = 72;
    static final byte CONST_231 = 56;
    static final byte CONST_232 = 40;
    static final byte CONST_233 = 24;
    static final byte CONST_234 = 8;
    static final byte CONST_235 = 0;
    static final byte CONST_236 = -1;
    static final byte CONST_237 = 0;
    static final byte CONST_238 = 1;
    static final byte CONST_239 = 2;
    static final byte CONST_240 = 3;
    static final byte CONST_241 = 4;
    /**
     * CONST_242 to CONST_246 hold 0 to 4, the same values as CONST_237 to CONST_241 just above.
     */
    static final byte CONST_242 = 0;
    static final byte CONST_243 = 1;
    static final byte CONST_244 = 2;
    static final byte CONST_245 = 3;
    static final byte CONST_246 = 4;
    static final boolean CONST_247 = false;
    static final int CONST_248 = 114;
    static final int CONST_249 = 40;
    static final int CONST_250 = 38;
    static final int CONST_251 = 14;
    static final int CONST_252 = 20;
    static final int CONST_253 = 97;
    static final int CONST_254 = 58;
    static final int CONST_255 = 104;
    static final int CONST_256 = 55;
    static final int CONST_257 = 63;
    static final int CONST_258 = 3;
    static final int CONST_259 = 71;
    static final byte CONST_260 = 8;
    static final byte CONST_261 = 7;
    static final byte CONST_262 = 18;
    static final byte CONST_263 = 21;
    static final int CONST_264 = 64;
    /**
     * Non-final statics: these initial values hold only until setLocale is called with a
     * recognised code. setLocale never changes arrowCellHeight or hintBoxHeight.
     */
    static int menuTop = 42;
    /**
     * Starts at 91. After any recognised setLocale call it is 119, whichever code was used.
     */
    static int menuBoxWidth = 91;
    /**
     * Starts at 10 and becomes 12 under every recognised code.
     */
    static int menuRowOffset = 10;
    static int upArrowBottom =  9;
    /**
     * Initializers run in textual order, so this sees 10 and 9 and starts as 1. It is computed
     * once, and later changes to menuRowOffset or upArrowBottom do not update it.
     */
    static int highlightAbove = menuRowOffset -  upArrowBottom;
    /**
     * 3 here and 3 in every branch of setLocale, so a call leaves its value the same.
     */
    static int visibleMenuRows = 3;
    static int arrowCellHeight = 10;
    /**
     * Starts at 72 and becomes 61 under every recognised code. downArrowTop, below, moves from 61
     * to 49 at the same time.
     */
    static int menuBoxHeight = 72;
    static int menuLineHeight = 13;
    static int highlightBelow = 11;
    static int downArrowTop = 61;
    static final int CONST_276 = 64;
    static final int CONST_277 = 30;
    static final int CONST_278 = 37;
    static final int CONST_279 = 51;
    static final int CONST_280 = 37;
    static final int CONST_281 = 5;
    static final int CONST_282 = 16;
    static final int CONST_283 = 106;
    static final int CONST_284 = 4;
    static final int CONST_285 = 105;
    static final int CONST_286 = 83;
    static final int CONST_287 = 22;
    static final int CONST_288 = 46;
    /**
     * Declared as a byte, so any new literal assigned to it must lie between -128 and 127, or the
     * assignment will not compile without a cast.
     */
    static byte hintBoxHeight = 38;
    static final int CONST_290 = 100;
    /**
     * Starts at 17. GER, IT, SP and FR all set it to 24, while EN never writes it. A call with EN
     * alone leaves 17, but EN after any of the others leaves 24.
     */
    static int yesLabelOffset = 17;
    /**
     * Keeps 16 unless setLocale("GER") runs.
     */
    static int hintBoxX = 16;
    static final int CONST_293 = 13;
    static final int CONST_294 = 5;
    static final byte CONST_295 = 9;
    static final byte CONST_296 = 10;
    static final byte CONST_297 = 14;
    static final byte CONST_298 = 22;
    static final byte CONST_299 = 14;
    static final byte CONST_300 = 22;
    static final byte CONST_301 = 14;
    static final byte CONST_302 = 22;
    static final byte CONST_303 = 2;
    static final byte CONST_304 = 1;
    static final byte CONST_305 = 8;
    static final byte CONST_306 = 3;
    static final byte CONST_307 = 1;
    static final byte CONST_308 = 4;
    static final byte CONST_309 = 31;
    static final byte CONST_310 = 6;
    static final byte CONST_311 = 31;
    static final byte CONST_312 = 2;
    static final byte CONST_313 = 0;
    static final byte CONST_314 = 60;
    static final byte CONST_315 = 63;
    static final byte CONST_316 = 4;
    static final byte CONST_317 = 66;
    static final byte CONST_318 = 3;
    static final byte CONST_319 = 4;
    static final byte CONST_320 = 4;
    static final byte CONST_321 = 46;
    static final byte CONST_322 = 4;
    static final byte CONST_323 = 3;
    static final byte CONST_324 = 3;
    static final byte CONST_325 = 3;
    static final byte CONST_326 = 1;
    static final int CONST_327 = 108;
    static final int CONST_328 = 1;
    static final byte CONST_329 = 57;
    static final byte CONST_330 = 5;
    static final byte CONST_331 = 10;
    static final byte CONST_332 = 15;
    static final byte CONST_333 = 0;
    static final byte CONST_334 = 2;
    static final byte CONST_335 = 15;
    static final byte CONST_336 = 2;
    static final byte CONST_337 = 12;
    static final byte CONST_338 = 5;
    static final byte CONST_538 = -5;
    static final int CONST_339 = 1000;
    static final int CONST_340 = 15;
    static final byte CONST_539 = 14;
    static final byte CONST_341 = 30;
    static final byte CONST_342 = 13;
    static final byte CONST_343 = 0;
    static final byte CONST_344 = 0;
    static final byte CONST_345 = 65;
    static final byte CONST_346 = 86;
    static final byte CONST_540 = -1;
    static final short CONST_347 = 30;
    static final byte CONST_348 = 0;
    static final byte CONST_349 = 1;
    static final byte CONST_350 = 2;
    static final byte CONST_351 = 3;
    static final byte CONST_352 = 4;
    static final byte CONST_353 = 5;
    static final byte CONST_541 = 30;
    static final int CONST_354 = 22;
    static final int CONST_355 = 21;
    static final int CONST_356 = 20;
    static final int CONST_357 = 1;
    static final int CONST_358 = 6;
    static final int CONST_359 = 2;
    static final int CONST_360 = 5;
    static final int CONST_361 = 10;
    static final int CONST_362 = 11;
    static final int CONST_363 = 23;
    static final int CONST_364 = 42;
    static final byte CONST_365 = 0;
    static final byte CONST_366 = 1;
    static final byte CONST_367 = 2;
    static final byte CONST_368 = 3;
    static final byte CONST_369 = 4;
    static final byte CONST_370 = 5;
    static final byte CONST_371 = 6;
    static final byte CONST_372 = 7;
    static final byte CONST_373 = 8;
    static final byte CONST_374 = 9;
    static final byte CONST_375 = 10;
    static final byte CONST_376 = 11;
    static final byte CONST_377 = 12;
    static final byte CONST_378 = 13;
    static final byte CONST_379 = 14;
    static final byte CONST_380 = 15;
    static final byte CONST_381 = 16;
    static final byte CONST_382 = 17;
    static final byte CONST_383 = 18;
    static final byte CONST_384 = 19;
    static final byte CONST_385 = 20;
    static final byte CONST_386 = 21;
    static final byte CONST_387 = 22;
    static final byte CONST_388 = 23;
    static final byte CONST_389 = 24;
    static final byte CONST_390 = 25;
    static final byte CONST_391 = 26;
    static final byte CONST_392 = 27;
    static final byte CONST_393 = 28;
    static final byte CONST_394 = 29;
    static final byte CONST_395 = 30;
    static final byte CONST_396 = 31;
    static final byte CONST_397 = 32;
    static final byte CONST_398 = 33;
    static final byte CONST_399 = 34;
    static final byte CONST_400 = 35;
    static final byte CONST_401 = 36;
    static final byte CONST_402 = 37;
    static final byte CONST_403 = 38;
    static final byte CONST_404 = 39;
    static final byte CONST_405 = 40;
    static final byte CONST_406 = 41;
    static final byte CONST_407 = 42;
    static final byte CONST_408 = 43;
    static final byte CONST_409 = 44;
    static final byte CONST_410 = 45;
    static final byte CONST_411 = 46;
    static final byte CONST_412 = 47;
    static final byte CONST_413 = 48;
    static final byte CONST_414 = 49;
    static final byte CONST_415 = 50;
    static final byte CONST_416 = 51;
    static final byte CONST_417 = 52;
    static final byte CONST_418 = 53;
    static final byte CONST_419 = 54;
    static final byte CONST_420 = 55;
    static final byte CONST_421 = 56;
    static final byte CONST_422 = 57;
    static final byte CONST_423 = 58;
    static final byte CONST_424 = 4;
    static final byte CONST_425 = 11;
    static final byte CONST_426 = 2;
    static final byte CONST_427 = 11;
    static final byte CONST_428 = 0;
    static final byte CONST_429 = 1;
    /**
     * CONST_430 to CONST_435 are 1, 2, 4, 16, 32 and 64, each a single bit, with 8 left out.
     * OR-ing any of them gives a value from which each one can be tested again with &.
     */
    static final byte CONST_430 = 1;
    static final byte CONST_431 = 2;
    static final byte CONST_432 = 4;
    static final byte CONST_433 = 16;
    static final byte CONST_434 = 32;
    static final byte CONST_435 = 64;
    /**
     * 15 is 1 | 2 | 4 | 8, the same bits as CONST_444 to CONST_447 combined, so unlike its
     * neighbours it is not a single bit.
     */
    static final byte CONST_436 = 15;
    static final byte CONST_437 = 1;
    static final byte CONST_438 = 2;
    static final byte CONST_439 = 4;
    static final byte CONST_440 = 8;
    static final byte CONST_441 = 16;
    static final byte CONST_442 = 32;
    static final byte CONST_443 = 64;
    static final byte CONST_444 = 1;
    static final byte CONST_445 = 2;
    static final byte CONST_446 = 4;
    static final byte CONST_447 = 8;
    static final byte CONST_448 = 0;
    static final byte CONST_449 = 1;
    static final byte CONST_450 = 1;
    static final byte CONST_451 = 2;
    static final byte CONST_452 = 4;
    static final byte CONST_453 = 8;
    static final byte CONST_454 = 0;
    static final byte CONST_455 = 1;
    static final byte CONST_456 = 2;
    static final byte CONST_457 = 3;
    static final byte CONST_458 = 4;
    static final byte CONST_459 = 5;
    static final byte CONST_460 = 6;
    static final byte CONST_461 = 32;
    static final byte CONST_462 = 11;
    static final byte CONST_463 = 0;
    static final byte CONST_464 = 2;
    static final byte CONST_465 = 1;
    static final byte CONST_466 = 0;
    static final byte CONST_467 = 1;
    static final byte CONST_468 = 2;
    static final byte CONST_469 = 0;
    static final byte CONST_470 = 1;
    static final byte CONST_471 = 2;
    static final byte CONST_472 = 3;
    static final byte CONST_473 = 4;
    static final byte CONST_474 = 0;
    static final byte CONST_475 = 1;
    static final byte CONST_476 = 2;
    static final byte CONST_477 = 3;
    static final byte CONST_478 = 4;
    static final byte CONST_479 = 8;
    static final byte CONST_480 = 0;
    static final byte CONST_481 = 1;
    static final byte CONST_482 = 2;
    static final byte CONST_483 = 3;
    static final byte CONST_484 = 4;
    static final byte CONST_485 = 5;
    static final byte CONST_486 = 6;
    static final byte CONST_487 = 7;
    static final byte CONST_488 = 8;
    static final byte CONST_489 = 9;
    static final byte CONST_490 = 10;
    static final byte CONST_491 = 11;
    static final byte CONST_492 = 12;
    static final byte CONST_493 = 13;
    static final byte CONST_494 = 14;
    static final byte CONST_495 = 15;
    static final byte CONST_496 = 16;
    static final byte CONST_497 = 17;
    static final byte CONST_498 = 18;
    static final byte CONST_499 = 19;
    static final byte CONST_500 = 5;
    static final byte CONST_501 = 0;
    static final byte CONST_502 = 1;
    static final byte CONST_503 = 2;
    static final byte CONST_504 = 3;
    static final byte CONST_505 = 4;
    static final byte CONST_506 = 5;
    static final byte CONST_507 = 6;
    static final byte CONST_508 = -1;
    static final byte CONST_509 = 0;
    static final byte CONST_510 = 1;
    static final byte CONST_511 = 2;
    static final byte CONST_512 = 3;
    static final byte CONST_513 = 4;
    static final byte CONST_514 = 5;
    static final byte CONST_515 = 6;
    static final byte CONST_516 = 7;
    static final byte CONST_517 = 8;
    static final byte CONST_518 = 9;
    static final byte CONST_519 = 10;
    static final byte CONST_520 = 5;
    static final byte CONST_521 = 0;
    static final byte CONST_522 = 1;
    static final byte CONST_523 = 2;
    static final byte CONST_524 = 3;
    static final int CONST_525 = 2228304;
    static final int CONST_526 = 468736;
    static final int CONST_527 = 50;
    static final int CONST_528 = 4;
    static final int CONST_529 = 71;
    static final int CONST_530 = 110;
    static final int CONST_531 = 74;
    static final int CONST_532 = 156;
    /**
     * Bytes, so values must fit in -128 to 127. Defaults are 29 for quit, reset and continue, and
     * 40 for exit. The branches raise quit to 40 under GER and IT, reset to 40 under GER, IT and
     * SP, and exit to 62 (or 51 under FR).
     */
    static byte quitPromptHeight = 29;
    static byte resetPromptHeight = 29;
    static byte exitPromptHeight = 40;
    static byte continuePromptHeight = 29;
    /**
     * EN never writes this field, so after an EN call alone it is still 35.
     */
    static byte loadingLabelX = 35;
    
    /**
     * Applies layout values for one language code by straight assignment into the statics above.
     * It returns after the first matching branch and falls off the end for any other string.
     * Nothing is restored to its default beforehand, so the result depends on every earlier call,
     * not only on this one. A null locale throws NullPointerException at the first comparison,
     * before any field changes.
     */
    static void setLocale(String locale)
    {

        // compareTo returning 0 means the strings are equal character for character. The match is
        // case-sensitive: "en" or "En" matches no branch, and the method then returns with all
        // fields unchanged.
        if (locale.compareTo("EN") == 0)
        {
            //en settings
            menuTop = 42;
            // Of the ten menu values set in every branch, menuTop (42) and visibleMenuRows (3)
            // equal their defaults. The other eight change, for example menuLineHeight from 13 to
            // 14 and highlightBelow from 11 to 10.
            menuRowOffset = 12;
            visibleMenuRows = 3;
            menuBoxWidth = 119;
            upArrowBottom = 10;
            // Set as a literal rather than derived: with menuRowOffset = 12 and upArrowBottom = 10, the
            // initializer's difference would give 2, while this gives 3.
            highlightAbove = 3;
            menuBoxHeight = 61;
            menuLineHeight = 14;
            highlightBelow = 10;
            downArrowTop = 49;
            // EN touches none of the prompt heights, yesLabelOffset, hintBoxX or loadingLabelX.
            // After, say, GER then EN, those fields still hold the GER values: quit 40, reset 40,
            // exit 62, yes offset 24 and loading label 30.
            return;
        }
        // Same ten menu values as EN, then extra assignments for the hint position, three prompt
        // heights, the yes label and the loading label. GER touches no game state, unlike IT, SP
        // and FR.
        if (locale.compareTo("GER") == 0)
        {
            //ger settings
            menuTop = 42;
            menuRowOffset = 12;
            visibleMenuRows = 3;
            menuBoxWidth = 119;
            upArrowBottom = 10;
            highlightAbove = 3;
            menuBoxHeight = 61;
            menuLineHeight = 14;
            highlightBelow = 10;
            downArrowTop = 49;

            // Only GER sets hintBoxX, so it stays 9 if a later call selects another language.
            hintBoxX = 9;
            // Quit and reset move from their defaults of 29 to 40, and exit moves from 40 to 62.
            quitPromptHeight = 40;
            resetPromptHeight = 40;
            exitPromptHeight = 62;
            yesLabelOffset = 24;
            // loadingLabelX differs per language: 30 for GER, 45 for IT, 39 for SP and 43 for FR. EN
            // keeps whatever was set before.
            loadingLabelX = 30;
            return;
        }

        // IT writes into the running game before any layout field. If cGameMIDlet.instance or its
        // game is null, or maxItemCounts has fewer than five entries, the call throws and none of
        // the IT values below are applied.
        if (locale.compareTo("IT") == 0)
        {
            // Only assigned, never restored. If IT is followed by EN or GER, this entry stays 4
            // because neither of those branches writes it.
            cGameMIDlet.instance.game.maxItemCounts[4] = 4;
            //it settings
            menuTop = 42;
            menuRowOffset = 12;
            visibleMenuRows = 3;
            menuBoxWidth = 119;
            upArrowBottom = 10;
            highlightAbove = 3;
            menuBoxHeight = 61;
            menuLineHeight = 14;
            highlightBelow = 10;
            downArrowTop = 49;

            // IT sets quitPromptHeight and resetPromptHeight as GER does, but it leaves hintBoxX alone.
            quitPromptHeight = 40;
            resetPromptHeight = 40;
            // IT gives exit the same 62 as GER and SP.
            exitPromptHeight = 62;
            yesLabelOffset = 24;
            loadingLabelX = 45;
            return;
        }
        // SP performs the same maxItemCounts write as IT as its first step, so it has the same
        // precondition on cGameMIDlet.instance.game. A failure there leaves every field below
        // unchanged.
        if (locale.compareTo("SP") == 0)
        {
            //esp settings
            cGameMIDlet.instance.game.maxItemCounts[4] = 4;

            menuTop = 42;
            menuRowOffset = 12;
            visibleMenuRows = 3;
            menuBoxWidth = 119;
            upArrowBottom = 10;
            highlightAbove = 3;
            menuBoxHeight = 61;
            menuLineHeight = 14;
            highlightBelow = 10;
            downArrowTop = 49;

            // SP sets resetPromptHeight only, so quitPromptHeight keeps its previous value.
            resetPromptHeight = 40;
            // Exit matches GER and IT at 62, and the yes label offset is 24 as in every non-EN
            // branch.
            exitPromptHeight = 62;
            yesLabelOffset = 24;
            loadingLabelX = 39;
            return;
        }
        // FR also writes maxItemCounts[4] first, so it needs the running game to exist. After that
        // it applies the shared menu values and its own prompt and label values.
        if (locale.compareTo("FR") == 0)
        {
            //fr settings
            cGameMIDlet.instance.game.maxItemCounts[4] = 4;

            menuTop = 42;
            menuRowOffset = 12;
            visibleMenuRows = 3;
            menuBoxWidth = 119;
            upArrowBottom = 10;
            highlightAbove = 3;
            menuBoxHeight = 61;
            menuLineHeight = 14;
            highlightBelow = 10;
            downArrowTop = 49;

            // FR is the only branch that sets continuePromptHeight. It gives exitPromptHeight 51 where GER, IT and SP
            // give 62, and it leaves quitPromptHeight and resetPromptHeight unchanged.
            continuePromptHeight = 40;
            exitPromptHeight = 51;
            yesLabelOffset = 24;
            loadingLabelX = 43;
            // FR is the last comparison. A string that matched none of the five codes reaches the
            // closing brace with no field or game state touched.
            return;
        }

    }

    /**
     * Every member of the class is static, so an instance holds no state. setLocale and the
     * constants are reached through the class name.
     */
    LocaleSettings()
    {
    }
}
