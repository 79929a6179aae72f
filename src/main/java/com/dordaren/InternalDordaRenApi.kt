package com.dordaren

/** Marks the library's internal engine, which hosts reach only through [DordaRenInstance]. */
@RequiresOptIn(message = "Internal DordaRen API: use DordaRenInstance.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class InternalDordaRenApi
