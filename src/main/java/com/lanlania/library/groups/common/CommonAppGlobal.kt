/*
 * Shared cache paths and Activity request codes. Paths are built once, when the object is first
 * accessed, from FileUtil.getDataPath; CACHE_IMG appends directly to CACHE_ROOT, so the root must
 * end with a separator.
 */
package com.lanlania.library.groups.common

import com.lanlania.library.groups.common.util.FileUtil

object CommonAppGlobal {
    /**
     * Cache 文件夹
     */
    @JvmField
    val CACHE_ROOT = FileUtil.getDataPath()

    /**
     * 存放图片的根目录
     */
    @JvmField
    val CACHE_IMG = "${CACHE_ROOT}images/"

    /**
     * 图片缩略图的存储目录
     */
    @JvmField
    val CACHE_IMG_THUMB = "${CACHE_IMG}thumb/"

    /**
     * apk的存储目录
     */
    @JvmField
    val CACHE_APK_THUMB = "${CACHE_ROOT}apk/"

    /**
     * 系统相机图片存储目录
     */
    @JvmField
    val SYSTEM_CAMERA_IMG = FileUtil.SDCARD + "/DCIM/Camera"

    /**
     * 文件协议前缀
     */
    const val FILE_PROTOCOL_PREFIX = "file:///"

    /**
     * http协议前缀
     */
    const val HTTP_PROTOCOL_PREFIX = "http://"

    /**
     * https协议前缀
     */
    const val HTTPS_PROTOCOL_PREFIX = "https://"

    /**
     * 直接通过相机拍照
     */
    const val REQUEST_CODE_GET_IMAGE_BY_CAMERA = 0x1389

    /**
     * 从手机中选图
     */
    const val REQUEST_CODE_GET_IMAGE_FROM_PHONE = 0x138A

    /**
     * 裁剪图片
     */
    const val REQUEST_CODE_CROP_IMAGE = 0x138B

    /**
     * 选择联系人
     */
    const val REQUEST_CODE_SELECT_CONTACT = 0x138C

    /**
     * 请求时跳转到相册权限
     */
    const val REQUEST_CODE_PERMISSION_LAUNCH_ALBUM = 0x01F5

    /**
     * 请求时跳转到相机权限
     */
    const val REQUEST_CODE_PERMISSION_CAMERA = 0x01F6
}
