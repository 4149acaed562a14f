/*
 * Holds a width, height and short offset as package-visible fields.
 */
package com.norvazo.csjposlib.escpos;

final class PacketHeader
{
	int width;
	int height;
	short offset;
}
