/* Stands in for the native libraries c++_shared and marsxlog: empty, so System.loadLibrary finds them
   (the xlog work is done by the Java stand-in com.tencent.mars.xlog.Xlog). */
typedef int empty_translation_unit;
