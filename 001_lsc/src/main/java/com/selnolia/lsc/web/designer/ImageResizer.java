/*
 * Shrinks images wider than a target width to that width, keeping the aspect ratio, and returns
 * narrower images unchanged.
 */
package com.selnolia.lsc.web.designer;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Image Resize 처리..<br/>
 */
public class ImageResizer {
	
	private static final Logger logger = LogManager.getLogger(ImageResizer.class);
	
	/**
	 * 업로드한 이미지가 기준 크기 이하인 경우는 크기를 조절하지 않음.<br/>
	 * 업로드한 이미지가 기준 크기를 초과한 경우는 기준 크기 기준 좌우 비율에 맞춰 사이의 사이즈로 resize 처리
	 * @param image
	 * @param targetWidth
	 * @return
	 */
	public BufferedImage getScaledInstance(BufferedImage image, int targetWidth) {
		try {
			int img_width				= image.getWidth(null);
			int img_height				= image.getHeight(null);
		
		
			if (img_width <= targetWidth) {
				return image;
			} else {
				// A 3000×2000 image with target 1500 gives ratio 0.5 and a 1500×1000 result; the
				// casts truncate fractional pixels.
				double ratio = (double)targetWidth / (double)img_width;
				
				int w = (int)(img_width * ratio);
				int h = (int)(img_height * ratio);
				 
				// Opaque images are redrawn as RGB and all others as ARGB so transparency survives
				// the redraw.
				int type = image.getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
				
				Image resizeImage = image.getScaledInstance(w, h, Image.SCALE_SMOOTH); 
				BufferedImage newImage = new BufferedImage(w, h, type); 

				Graphics g = newImage.getGraphics(); 
				g.drawImage(resizeImage, 0, 0, null); 
				g.dispose(); 
				
				return newImage;
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
		
		return image;
	}
}
