package com.serenegiant.camera;

public interface ICameraControl {
	/**
	 * コントロールの上位6ビットのマスク
	 */
	public static final int CTRL_MASK =			0xfc000000;	// D31..D26
	/*
	 * CameraTerminal Control bmControls bits
	 */
	/** スキャニングモード */
	public static final int CTRL_SCANNING    =	(1 << 0);				//	scanning mode(D0)
	/** 自動露光モード */
	public static final int CTRL_AE_MODE     = 	(1 << 1);				// auto-exposure mode(D1)
	/** 自動露光時の露光優先 */
	public static final int CTRL_AE_PRIORITY = 	(1 << 2);				//	auto-exposure priority(D2)
	/** 露光時間(絶対値) */
	public static final int CTRL_AE_ABS =		(1 << 3);		// exposure time (Absolute)(D3)
	/** 露光時間(相対値) */
	public static final int CTRL_AE_REL =		(1 << 4);		// exposure time (Relative)(D4)
	/** フォーカス(Absolute) */
	public static final int CTRL_FOCUS_ABS = 	(1 << 5);				// focus(Absolute)(D5)
	public static final int CTRL_FOCUS_REL = 	(1 << 6);				// focus(Relative)(D6)
	/** 絞り(Absolute) */
	public static final int CTRL_IRIS_ABS =		(1 << 7);		// iris(Absolute)(D7)
	/** 絞り(Relative) */
	public static final int CTRL_IRIS_REL =		(1 << 8);		// iris(Relative)(D8)
	/** ズームモード(Absolute) */
	public static final int CTRL_ZOOM_ABS =		(1 << 9);		// zoom(Absolute)(D9)
	/** ズームモード(Relative) */
	public static final int CTRL_ZOOM_REL =		(1 << 10);	// zoom(Relative)(D10)
	/** パン・チルト(Absolute) */
	public static final int CTRL_PANTILT_ABS = 	(1 << 11);				// pan tilt(Absolute)(D11)
	public static final int CTRL_PANTILT_REL = 	(1 << 12);				// pan tilt(Relative)(D12)
	/**
	 * Roll bits D13/D14 are also used indirectly: CTRL_TILT_REL derives its D25 flag from
	 * CTRL_ROLL_REL.
	 */
	public static final int CTRL_ROLL_ABS =		(1 << 13);// roll(Absolute)(D13)
	public static final int CTRL_ROLL_REL =		(1 << 14);// roll(Relative)(D14)
	/** プライバシー */
	public static final int CTRL_PRIVACY =		(1 << 18);				// privacy(D18)
	/**
	 * Bits D17 to D20 are declared out of numeric order; only the bit value matters.
	 */
	public static final int CTRL_FOCUS_AUTO =	(1 << 17);// D17
	public static final int CTRL_WINDOW =		(1 << 20);// D20
	public static final int CTRL_FOCUS_SIMPLE =	(1 << 19);// D19

	/**
	 * Pan and tilt share the pan-tilt bit D11 and are told apart by D24 (pan) or D25 (tilt), so
	 * testing only D11 matches pan, tilt and combined pan-tilt.
	 */
	public static final int CTRL_PAN_ABS =		(CTRL_PANTILT_ABS|(1 << 24));	// D11,D24
	public static final int CTRL_TILT_ABS =		(CTRL_PANTILT_ABS|(1 << 25));	// D11,D25
	public static final int CTRL_PAN_REL =		(CTRL_PANTILT_REL|(1 << 24));	// D12,D24
	/**
	 * CTRL_ROLL_REL is 1<<14, shifted by 11 gives 1<<25, the same tilt bit used by CTRL_TILT_ABS.
	 */
	public static final int CTRL_TILT_REL =		(CTRL_PANTILT_REL|(CTRL_ROLL_REL << 11));	// D12,D25

	/**
	 * Lists every camera-terminal control, including the combined pan/tilt values, so entries are
	 * not all single bits.
	 */
	public static final int[] CTRLS = {
		CTRL_SCANNING,
		CTRL_AE_MODE,
		CTRL_AE_PRIORITY,
		CTRL_AE_ABS,
		CTRL_AE_REL,
		CTRL_FOCUS_ABS,
		CTRL_FOCUS_REL,
		CTRL_IRIS_ABS,
		CTRL_IRIS_REL,
		CTRL_ZOOM_ABS,
		CTRL_ZOOM_REL,
		CTRL_PANTILT_ABS,
		CTRL_PAN_ABS,
		CTRL_TILT_ABS,
		CTRL_PANTILT_REL,
		CTRL_PAN_REL,
		CTRL_TILT_REL,
		CTRL_ROLL_ABS,
		CTRL_ROLL_REL,
		CTRL_FOCUS_AUTO,
		CTRL_PRIVACY,
		CTRL_FOCUS_SIMPLE,
		CTRL_WINDOW,
	};
	
	/**
	 * Negative value, so it can never clash with a control or processing-unit flag.
	 */
	public static final int TYPE_ANY = -9;

	/**
	 * PUコントロールのフラグ(最上位ビット)
	 */
	public static final int PU_MASK =				0x80000000;
	public static final int PU_BRIGHTNESS =			(PU_MASK | (1 << 0));					// brightness D0
	public static final int PU_CONTRAST =			(PU_MASK | (1 << 1));					// contrast D1
	public static final int PU_HUE =				(PU_MASK | (1 << 2));					// hue D2
	public static final int PU_SATURATION =			(PU_MASK | (1 << 3));					// saturation D3
	public static final int PU_SHARPNESS =			(PU_MASK | (1 << 4));					// sharpness D4
	public static final int PU_GAMMA =				(PU_MASK | (1 << 5));					// gamma D5
	/**
	 * Note the unit is 0.1 degree, not whole kelvin, per this declaration's own comment.
	 */
	public static final int PU_WB_TEMP =			(PU_MASK | (1 << 6));					// ホワイトバランス ゲインコンペンセーション ケルビン(0.1degreeC) D6
	public static final int PU_WB_COMPO =			(PU_MASK | (1 << 7));					// ホワイトバランス 相対的なゲインコンペンセーション D7
	public static final int PU_BACKLIGHT =			(PU_MASK | (1 << 8));					// backlight comp D8
	public static final int PU_GAIN =				(PU_MASK | (1 << 9));					// gain D9
	public static final int PU_POWER_LF =			(PU_MASK | (1 << 10));				// Power Line Frequency D10
	public static final int PU_HUE_AUTO =			(PU_MASK | (1 << 11));				// 色相自動モード D11
	public static final int PU_WB_TEMP_AUTO =		(PU_MASK | (1 << 12));				// ホワイトバランス ゲインコンペンセーション自動モード D12
	public static final int PU_WB_COMPO_AUTO =		(PU_MASK | (1 << 13));				// ホワイトバランス 相対的なゲインコンペンセーション自動モード D13
	public static final int PU_DIGITAL_MULT =		(PU_MASK | (1 << 14));				// Digital Multiplier D14
	public static final int PU_DIGITAL_LIMIT =		(PU_MASK | (1 << 15));				// Digital Multiplier Limit D15
	public static final int PU_AVIDEO_STD =			(PU_MASK | (1 << 16));				// Analog Video Standard D16
	public static final int PU_AVIDEO_LOCK =		(PU_MASK | (1 << 17));				// analog video lock status D17
	public static final int PU_CONTRAST_AUTO =		(PU_MASK | (1 << 18));				// D18
	/**
	 * All entries carry PU_MASK, so each one is negative as a signed int.
	 */
	public static final int[] PROCS = {
		PU_BRIGHTNESS,
		PU_CONTRAST,
		PU_HUE,
		PU_SATURATION,
		PU_SHARPNESS,
		PU_GAMMA,
		PU_WB_TEMP,
			PU_WB_COMPO,
			PU_BACKLIGHT,
			PU_GAIN,
			PU_POWER_LF,
			PU_HUE_AUTO,
			PU_WB_TEMP_AUTO,
			PU_WB_COMPO_AUTO,
			PU_DIGITAL_MULT,
			PU_DIGITAL_LIMIT,
			PU_AVIDEO_STD,
			PU_AVIDEO_LOCK,
			PU_CONTRAST_AUTO,
	};

	/** raw frame(motion jpeg/mjpeg/h264/YUV/RGB...)マスク */
	public static final int RAW_FRAME_INTERNAL_CAMERA = 0xff;

	/**
	 * flag is a long so the sign bit of PU_ values must not be lost; widening a negative int
	 * sign-extends it, so callers should pass the flags as the implementation compares them.
	 */
	public boolean checkSupportFlag(final long flag);
	/**
	 * Bitmask of CTRL_ bits the device reports.
	 */
	public long getSupportedCtrl();
	/**
	 * Bitmask of processing-unit bits the device reports.
	 */
	public long getSupportedProc();

// Scanning Mode Control
// Interlaced(true)/Progressive(false)(DEVICE_BOOLEAN_CONTROL)
	public boolean getScanningModeDef();
	/**
	 * Each control group follows the same pattern: *Def reads the device default, get reads the
	 * current value, set writes one, and reset restores the default.
	 */
	public boolean getScanningMode();
	/**
	 * true selects interlaced, false progressive.
	 */
	public boolean setScanningMode(final boolean interlaced);
	public boolean resetScanningMode();

// Automatic Exposure Mode Control
	public int getExposureModeDef();
	public int getExposureMode();
	public int setExposureMode(final int mode);
	public int resetExposureMode();

// Automatic Exposure Priority Control
	public int getExposurePriorityDef();
	public int getExposurePriority();
	public int setExposurePriority(final int priority);
	public int resetExposurePriority();

// Exposure Time (Absolute) Control
// 露出時間 (DEVICE_RANGE_VALUE_CONTROL)
	public int getExposureDef();
	public int getExposure();
	public int setExposure(final int exposure_time);
	public int resetExposure();

// Exposure Time (Relative) Control
// 露出時間(DEVICE_RANGE_INDEX_CONTROL)
	public int getExposureRelDef();
	public int getExposureRel();
	public int setExposureRel(final int exposure_time);
	public int resetExposureRel();
	
// Focus Control
// 最寄りの焦点距離からのフォーカス距離 (DEVICE_RANGE_VALUE_CONTROL)
	public int getFocusDef();
	public int getFocus();
	public int setFocus(final int focus);
	public int resetFocus();

// Focus Relative Control
	public int getFocusRelDef();
	public int getFocusRel();
	public int setFocusRel(final int speed);
	public int resetFocusRel();

// Autofocus Control
// (DEVICE_BOOLEAN_CONTROL)
	public boolean getAutoFocusDef();
	public boolean getAutoFocus();
	public boolean setAutoFocus(final boolean auto_focus);
	public boolean resetAutoFocus();

// Iris Control
// F値/絞り直径,焦点距離の比 (DEVICE_RANGE_VALUE_CONTROL)
	public int getIrisDef();
	public int getIris();
	public int setIris(final int iris);
	public int resetIris();

// Iris Relative Control
	public int getIrisRelDef();
	public int getIrisRel();
	public int setIrisRel(final int iris);
	public int resetIrisRel();

// Zoom Control
// 光学的な焦点距離からの値 (DEVICE_RANGE_VALUE_CONTROL)
	public int getZoomDef();
	public int getZoom();
	public int setZoom(final int zoom);
	public int resetZoom();

// Zoom Relative Control
	public int getZoomRelDef();
	public int getZoomRel();
	/**
	 * digital chooses digital rather than optical zoom for the relative step.
	 */
	public int setZoomRel(final int size_of_step, final boolean digital);
	public int resetZoomRel();

// PanTilt Control
// 水平, 垂直方向の速度を個別にセットできない (DEVICE_RANGE_VALUE_PAN_TILT_CONTROL)
	public int getPanTiltDef();
	public int getPanTilt();
	/**
	 * Pan and tilt are set together in one call; they cannot be sent separately through this
	 * control.
	 */
	public int setPanTilt(final int pan, final int tilt);
	public int resetPanTilt();

// Pan Relative Control
// (DEVICE_RANGE_VALUE_PAN_TILT_CONTROL)
	public int getPanRelDef();
	public int getPanRel();
	/**
	 * The relative controls take a direction or step value plus a speed, unlike their absolute
	 * counterparts.
	 */
	public int setPanRel(final int pan, final int speed);
	public int resetPanRel();

// Pan Control
// 水平方向のみのパン (DEVICE_RANGE_VALUE_CONTROL)
	public int getPanDef();
	public int getPan();
	/**
	 * Horizontal only; the tilt part is left untouched.
	 */
	public int setPan(final int pan);
	public int resetPan();

// Tilt Relative Control
// (DEVICE_RANGE_VALUE_PAN_TILT_CONTROL)
	public int getTiltRelDef();
	public int getTiltRel();
	public int setTiltRel(final int tilt, final int speed);
	public int resetTiltRel();

// Tilt Control
// 垂直方向のみのチルト (DEVICE_RANGE_VALUE_CONTROL)
	public int getTiltDef();
	public int getTilt();
	/**
	 * Vertical only; the pan part is left untouched.
	 */
	public int setTilt(final int tilt);
	public int resetTilt();

// Roll Relative Control
// (DEVICE_RANGE_VALUE_CONTROL)
	public int getRollRelDef();
	public int getRollRel();
	public int setRollRel(final int roll, final int speed);
	public int resetRollRel();

// Roll Control
	public int getRollDef();
	public int getRoll();
	public int setRoll(final int roll);
	public int resetRoll();

// Privacy Control
// (DEVICE_BOOLEAN_CONTROL)
	public boolean getPrivacyDef();
	public boolean getPrivacy();
	public boolean setPrivacy(final boolean privacy);
	public boolean resetPrivacy();

// Brightness Control
// 自動的にキャプチャされたビデオの黒レベル (DEVICE_RANGE_VALUE_CONTROL, PU_BRIGHTNESS)
	public int getBrightnessDef();
	public int getBrightness();
	public int setBrightness(final int brightness);
	public int resetBrightness();

// Contrast Control
// 最大 - 最小コントラスト比 (DEVICE_RANGE_VALUE_CONTROL, PU_CONTRAST)
	public int getContrastDef();
	public int getContrast();
	public int setContrast(final int contrast);
	public int resetContrast();

// Sharpness Control
// ビデオの空間的応答エッジエンハンスメント (DEVICE_RANGE_VALUE_CONTROL, PU_SHARPNESS)
	public int getSharpnessDef();
	public int getSharpness();
	public int setSharpness(final int sharpness);
	public int resetSharpness();

// Saturation Control
// 彩度の割合（黒から減色率） (DEVICE_RANGE_VALUE_CONTROL, PU_SATURATION)
	public int getSaturationDef();
	public int getSaturation();
	public int setSaturation(final int saturation);
	public int resetSaturation();

// Hue Control
// (DEVICE_RANGE_VALUE_CONTROL, PU_HUE)
	public int getHueDef();
	public int getHue();
	public int setHue(final int hue);
	public int resetHue();

// Gamma Control
// ガンマ補正アルゴリズム(DEVICE_RANGE_VALUE_CONTROL, PU_GAMMA)
	public int getGammaDef();
	public int getGamma();
	public int setGamma(final int gamma);
	public int resetGamma();

// White Balance Temperature Control
// 色温度, 結果はケルビン温度, カラーカメラのみ (DEVICE_RANGE_VALUE_CONTROL, PU_WB_TEMP)
	public int getWhiteBlanceDef();
	/**
	 * Names are spelled "Blance" throughout; implementations must match these exact names.
	 */
	public int getWhiteBlance();
	/**
	 * Result is a color temperature in kelvin and applies to color cameras only.
	 */
	public int setWhiteBlance(final int white_blance);
	public int resetWhiteBlance();

// White Balance Component Control
// 相対ホワイトバランス(DEVICE_RANGE_VALUE_CONTROL, PU_WB_COMPO)
	public int getWhiteBlanceCompoDef();
	public int getWhiteBlanceCompo();
	public int setWhiteBlanceCompo(final int white_blance_compo);
	public int resetWhiteBlanceCompo();

// Backlight Compensation Control
// バックライトコンペンセーションアルゴリズムを有効にする(DEVICE_RANGE_VALUE_CONTROL, PU_BACKLIGHT)
	public int getBacklightCompDef();
	public int getBacklightComp();
	public int setBacklightComp(final int backlight_comp);
	public int resetBacklightComp();

// Gain Control
// 露出補正の代替; レンズへの光量と関係がない
	public int getGainDef();
	public int getGain();
	public int setGain(final int gain);
	public int resetGain();

// Power Line Frequency
// DEVICE_RANGE_VALUE_CONTROL, PU_POWER_LF
	public int getPowerlineFrequencyDef();
	public int getPowerlineFrequency();
	public int setPowerlineFrequency(final int freq);
	public int resetPowerlineFrequency();

// Auto HUE
// DEVICE_BOOLEAN_CONTROL PU_HUE_AUTO
	public boolean getAutoHueDef();
	public boolean getAutoHue();
	public boolean setAutoHue(final boolean auto_hue);
	public boolean resetAutoHue();

// Auto White Blance Control
// PU_WB_TEMP_AUTO
	public boolean getAutoWhiteBlanceDef();
	public boolean getAutoWhiteBlance();
	public boolean setAutoWhiteBlance(final boolean auto_white_blance);
	public boolean resetAutoWhiteBlance();

// Auto White Blance Compo Contorol
	public boolean getAutoWhiteBlanceCompoDef();
	public boolean getAutoWhiteBlanceCompo();
	public boolean setAutoWhiteBlanceCompo(final boolean auto_white_blance_compo);
	public boolean resetAutoWhiteBlanceCompo();

// Auto Contrast Control
	public boolean getAutoContrastDef();
	public boolean getAutoContrast();
	public boolean setAutoContrast(final boolean auto_contrast);
	public boolean resetAutoContrast();

// Analog video standard Control
	public int getAnalogVideoStandardDef();
	public int getAnalogVideoStandard();
	public int setAnalogVideoStandard(final int standard);
	public int resetAnalogVideoStandard();

// Analog video lock status Control
	public boolean getAnalogVideoLockStateDef();
	public boolean getAnalogVideoLockState();
	public boolean setAnalogVideoLockState(final boolean locked);
	public boolean resetAnalogVideoLockState();

// Digital Multiplier Control
	public int getDigitalMultiplierDef();
	public int getDigitalMultiplier();
	public int setDigitalMultiplier(final int digital_multi);
	public int resetDigitalMultiplier();

// Digital Multiplier Limit Control
	public int getDigitalMultiplierLimitDef();
	public int getDigitalMultiplierLimit();
	public int setDigitalMultiplierLimit(final int digital_multi_limit);
	public int resetDigitalMultiplierLimit();
}
