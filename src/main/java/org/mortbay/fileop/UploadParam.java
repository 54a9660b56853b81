package org.mortbay.fileop;

/**
 * Progress of one PC upload, read by ProcessServlet: body bytes read so far, the body size and
 * an error code (0 while there is none).
 */
public final class UploadParam {
	public Long sCompletedSize = 0L;
	public String fileSize = "0";
	public Integer sError = 0;
}
