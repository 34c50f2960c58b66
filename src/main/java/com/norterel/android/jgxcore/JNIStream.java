package com.norterel.android.jgxcore;

import android.content.res.AssetManager;

/**
 * 流管理器
 */

public class JNIStream {

    /**
     * 设置资源管理器参考
     * @param assetmanager 资源管理器参考
     */
	static native void nativeSetAssetManager(AssetManager assetmanager);

}
