/*
 * Gives a bitmap a painted look by copying into each inner pixel one taken up to three steps
 * diagonally down and right, and returns the result as a new RGB_565 bitmap.
 */
package com.rennora.rennora.imagefilters.imagefilter.api;

import android.graphics.Bitmap;

import java.util.Random;

public class OilFilter {

	public static Bitmap changeToOil(Bitmap image)
	{
	int W, H;
	W= image.getWidth();
	H=image.getHeight();
	
	int[] arr= new int[W*H];
	
	image.getPixels(arr, 0, W, 0, 0, W, H);

	int radius = 4;
	
	Random rn = new Random();

		// Replace each pixel with a randomly chosen neighbour down and to the right
		for(int x=W-radius; x>1; x--)	
		{
			
			for(int y=H-radius; y>1; y--)
			{

				// The offset runs from 0 to 3, and because the loops start at W-radius and
				// H-radius the source pixel, at most x+3 and y+3, stays inside the image.
				int randomPixel = rn.nextInt((99999999 - 00000000) + 1) % radius;
					arr[(y * W + x)] = arr[((y + randomPixel) * W + (x + randomPixel))] ;
				
			}
			
		}
		
        Bitmap returnBitmap = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
        returnBitmap.setPixels(arr, 0,W, 0, 0, W, H);
		return returnBitmap;
		
	}
}
