/* Stand-in for libSKP_jni_gb.so (the platform glue of the vendor video player) and for libffmpeg_skp.so and
 * libffmpeg_skp_neon.so (its decoder back-ends). Java calls nothing in them, so each is built from this empty file. */
