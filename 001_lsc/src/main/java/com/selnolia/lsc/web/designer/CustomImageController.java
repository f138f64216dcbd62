/*
 * Handles images for the designer screen. Upload takes the first multipart file, shrinks it with
 * ImageResizer to at most MAX_WIDTH pixels wide, re-encodes it with toByteArrayAutoClosable and
 * stores it through FileMgmtService, then returns the new cmm_file_id. getImage streams the stored
 * bytes back with their saved mime type, and deleteCustomImage removes a row by the same id.
 */
package com.selnolia.lsc.web.designer;

import com.google.common.collect.Maps;
import com.selnolia.lsc.web.cmm.BaseController;
import com.selnolia.lsc.web.designer.db.service.FileMgmtService;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * 사용자정의 화면의 Image 관련 컨트롤러<br/>
 */
@Controller
public class CustomImageController extends BaseController {

	//로거 인스턴스를 생성
	private Logger logger = LogManager.getLogger(CustomImageController.class);
	
	protected FileMgmtService fileMgmtService = new FileMgmtService();
	
	/**
	 * Width limit in pixels for stored images; narrower images are stored at their own size.
	 */
	protected int MAX_WIDTH = 1500;
	
	/**
	 * Image Upload.<br/>
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping( "/custom/imageUpload.do" )
	@ResponseBody
	public Map<String, Object> imageUpload(MultipartHttpServletRequest req, HttpServletResponse resp) {
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("text/html;charset=utf-8");
		
		Map<String, Object> model = Maps.newHashMap();
		
		try {
			Iterator<String> itr =  req.getFileNames();
			// Only the first file in the request is processed, and a request with no files returns
			// an empty map with no status key.
			if (itr.hasNext()) {
				 MultipartFile file = req.getFile(itr.next());
				 
				 String uploadedFileName = file.getOriginalFilename();
					
				 logger.info("upload file : " + file.getOriginalFilename() + ", size :" + file.getSize());
				 String fileName = uploadedFileName;
				 
				 // image/gif, image/jpeg, image/png
				 String contentType = file.getContentType();
				 // The encoder format comes from the declared content subtype, so "image/png"
				 // gives "png"; a type without exactly one slash keeps the "jpg" default.
				 String imageFormat = "jpg";
				 
				 String[] types = contentType.split("/");
				 if (types.length == 2) {
					 imageFormat = types[1]; 
				 }
				 
				 file.getSize();
				 
				 byte[] bytes = file.getBytes();
				 
				 String fileExt = FilenameUtils.getExtension(fileName).toLowerCase();
				 // Acceptance is decided by the lower-cased file extension, not by the content
				 // type, and any other extension returns status "f".
				 if (fileExt.equals("jpg") || fileExt.equals("jpeg") || fileExt.equals("png") || fileExt.equals("bmp") || fileExt.equals("gif") || fileExt.equals("ico") ) {				
					 BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));

					 ImageResizer imageResizer = new ImageResizer();
					
					 // An unreadable image makes ImageIO.read return null; the resizer then hands
					 // null back, and encoding it throws, which the catch turns into status "f".
					 BufferedImage resizedImage = imageResizer.getScaledInstance(image, MAX_WIDTH);
					
					 byte[] imageBytes = toByteArrayAutoClosable(resizedImage, imageFormat);
					 	 
					 Map<String, Object> param = new HashMap<String, Object>();
					 
					 param.put("file_name", fileName);
					 param.put("mime_type", contentType);
					 // file_size is the length of the re-encoded bytes, not the size of the
					 // uploaded file.
					 param.put("file_size", imageBytes.length);
					 param.put("file_cont", imageBytes);
					 
					 
					 int cmmFileId = fileMgmtService.insertCmmFile(param);
					 logger.info("common file upload complete = cmm_file_id : " + cmmFileId);
					 
					 model.put("status", "s");
					 model.put("cmmFileId", cmmFileId);
					 
				 } else {
					 model.put("status", "f");
					 model.put("message", "fail file upload");
					 model.put("cmmFileId", "");
				 }
				 
			}
		} catch(Exception e) {
			// Any failure returns status "f" with the exception message and an empty cmmFileId.
			logger.error(e.getMessage(), e);
			
			model.put("status", "f");
			model.put("message", e.getMessage());
			model.put("cmmFileId", "");
		}
		
		return model;
	}
	
	private static byte[] toByteArrayAutoClosable(BufferedImage image, String type) throws IOException {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			 // ImageIO.write returns false when no writer exists for the format name, and this is
			 // turned into an IOException so the upload reports "f".
			 if (!ImageIO.write(image, type, out)) {
				 throw new IOException("no image writer for type : " + type);
			 }
			 return out.toByteArray();
		}
		
	}
	
	
	/**
	 * 이미지 읽어오기<br/>
	 * @param req
	 * @param resp
	 */
	@RequestMapping( "/custom/getImage.do" )
	public void getImage(HttpServletRequest req, HttpServletResponse resp) {
		try {
			int fileId = getParamInteger(req, "fileId", 0);
			
			// A missing or zero fileId ends the request with an empty response body.
			if (fileId == 0) {
				return;
			}
			
			Map<String, Object> param = new HashMap<String, Object>();
			
			param.put("cmm_file_id", fileId);
			
			Map<String, Object> resultMap =fileMgmtService.selectCmmFile(param);
			
			if (resultMap != null) {
				String mimeType = String.valueOf(resultMap.get("mime_type"));
				
				byte[] bytes = (byte[])resultMap.get("file_cont");
				
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				BufferedInputStream bis = new BufferedInputStream(bais);
				
				resp.setContentType(mimeType);
				BufferedOutputStream out = new BufferedOutputStream(resp.getOutputStream());

				// The stored bytes are copied to the response in 10 KB chunks.
				byte [] buf = new byte[10 * 1024];
				int len;
				while ((len = bis.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				
				out.close();
				bis.close();
				bais.close();
			}
			
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}
	

	/**
	 * 이미지 삭제.<br/>
	 * @param req
	 * @param resp
	 * @return
	 */
	@RequestMapping( "/custom/deleteCustomImage.do" )
	@ResponseBody
	public Map<String, Object> deleteCustomImage(HttpServletRequest req, HttpServletResponse resp) {
		Map<String, Object> model = Maps.newHashMap();
		
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("cmm_file_id", getParamInteger(req, "fileId", 0));
		// The service's boolean result becomes "s" or "f".
		model.put("status", fileMgmtService.deleteCmmFile(param) ? "s" : "f");
		
		return model;
	}
	
}
