/*
 * Lets a licence checker be held through this type and released with destroy.
 */
package com.serenegiant.cameracommon;

/**
 * ライセンスチェッカーを保持・破棄するためのインターフェース
 */
public interface ILVLChecker {
	public void destroy();
}
