/*
 * Mutable progress of one upload, written by its listener and read back by taskid.
 */
package org.mortbay.fileop;

/**
 * Progress of one PC upload, read by ProcessServlet: body bytes read so far and the body size.
 */
public final class UploadParam {
	public Long sCompletedSize = 0L;
	public String fileSize = "0";
}
