/*
 * Working replacement for the crash-report library com.githang.androidcrash, which no registry
 * serves: posts each crash log to a url as a multipart form and hands the answer to the callback.
 */
package com.githang.androidcrash.reporter.httpreporter;

import android.content.Context;
import android.util.Log;

import com.githang.androidcrash.reporter.CrashReporter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CrashHttpReporter extends CrashReporter {
	private static final String BOUNDARY = "----CrashReportBoundary";
	private String url;
	private String fileParam;
	private String toParam;
	private String to;
	private String titleParam;
	private String bodyParam;
	private HttpReportCallback callback;

	public interface HttpReportCallback {
		boolean isSuccess(int code, String body);
	}

	public CrashHttpReporter(Context context) {
		super(context);
	}

	public CrashHttpReporter setUrl(String url) {
		this.url = url;
		return this;
	}

	public CrashHttpReporter setFileParam(String fileParam) {
		this.fileParam = fileParam;
		return this;
	}

	public CrashHttpReporter setToParam(String toParam) {
		this.toParam = toParam;
		return this;
	}

	public CrashHttpReporter setTo(String to) {
		this.to = to;
		return this;
	}

	public CrashHttpReporter setTitleParam(String titleParam) {
		this.titleParam = titleParam;
		return this;
	}

	public CrashHttpReporter setBodyParam(String bodyParam) {
		this.bodyParam = bodyParam;
		return this;
	}

	public void setCallback(HttpReportCallback callback) {
		this.callback = callback;
	}

	@Override
	public void sendReport(String title, String body, File file) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
				field(out, toParam, null, to.getBytes(StandardCharsets.UTF_8));
				field(out, titleParam, null, title.getBytes(StandardCharsets.UTF_8));
				field(out, bodyParam, null, body.getBytes(StandardCharsets.UTF_8));
				if (file != null) {
					field(out, fileParam, file.getName(), Files.readAllBytes(file.toPath()));
				}
				out.writeBytes("--" + BOUNDARY + "--\r\n");
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			if (in != null) {
				in.transferTo(answer);
				in.close();
			}
			boolean sent = callback == null || callback.isSuccess(code, answer.toString("UTF-8"));
			Log.i("CrashHttpReporter", "crash report sent: " + sent);
		} catch (Exception e) {
			Log.e("CrashHttpReporter", "crash report not sent", e);
		}
	}

	private static void field(DataOutputStream out, String name, String fileName, byte[] value) throws java.io.IOException {
		out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"");
		if (fileName != null) {
			out.writeBytes("; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream");
		}
		out.writeBytes("\r\n\r\n");
		out.write(value);
		out.writeBytes("\r\n");
	}
}
