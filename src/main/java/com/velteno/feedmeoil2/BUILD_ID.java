/*
 * Lists the build variants that BuildSettings picks from the package name.
 */
package com.velteno.feedmeoil2;

enum BUILD_ID {
	aja,
	row,
	aja_kindle,
	row_kindle,
	ww,
        row_samsung,
	other
};
