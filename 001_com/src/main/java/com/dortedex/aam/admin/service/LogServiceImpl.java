/*
 * Builds a log zip through DownloadLogUtil from the configured directories and database connection
 * settings and returns its bytes, allowing only one build at a time. A non-blocking ReentrantLock
 * guards download: a second caller gets a CONFLICT error instead of waiting, and getDownloadStatus
 * probes the same lock to report READY or IN_PROGRESS. The database port passed to the build is
 * parsed from the configured JDBC URL.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.apiweb.v1.controller.logs.DownloadStatus;
import com.dortedex.aam.admin.apiweb.v1.controller.logs.DownloadStatusJson;
import com.dortedex.aam.admin.util.DownloadLogUtil;

import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class LogServiceImpl implements LogService {

	/**
	 * Directory and database settings come from properties, with built-in defaults when unset, and
	 * are all passed to DownloadLogUtil.
	 */
	@Value("${app.install.dir:c:\\Program Files\\AXIS Communications\\AXIS Audio Manager Pro\\Manager\\java}")
	String appDir;

	@Value("${app.data.dir:c:\\ProgramData\\AXIS Communications\\AXIS Audio Manager Pro\\Manager}")
	String dataDir;

	@Value("${app.iam.data.dir:c:\\ProgramData\\AXIS Communications\\AXIS Audio Manager Pro\\IAM\\data}")
	String iamDataDir;

	@Value("${dbhost:127.0.0.1}")
	String host;

	@Value("${dbdatabase:aampro}")
	String dbname;

	/**
	 * The default is the literal string null, which has no colon, so parseOutPort throws when this
	 * property is unset.
	 */
	@Value("${spring.datasource.jdbc-url:null}")
	String url;

	@Value("${spring.datasource.username:User}")
	String username;

	@Value("${spring.datasource.password:Password}")
	String password;

	private ReportService reportService;

	/**
	 * Held for the whole zip build and probed by getDownloadStatus.
	 */
	private final Lock downloadLock = new ReentrantLock();

	public LogServiceImpl(ReportService reportService) {
		this.reportService = reportService;
	}

	@Override
	public byte[] download() throws IOException {
		if (downloadLock.tryLock()) {
			try {
				String port = parseOutPort();
				File logZip = DownloadLogUtil.getLogZip(appDir, dataDir, iamDataDir, host, port, username, password, dbname,
						reportService);
				// The zip is deleted in finally whether or not reading succeeds, so deletion is
				// attempted even after a failed read.
				try {
					return Files.readAllBytes(logZip.toPath());
				} catch (IOException e) {
					throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.FILE_READ_UNABLE, HttpStatus.INTERNAL_SERVER_ERROR.value(), logZip));
				} finally {
					logZip.delete();
				}
			} finally {
				// Released only after the bytes are read and deletion attempted, so status stays
				// IN_PROGRESS until then.
				downloadLock.unlock();
			}
		} else {
			throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.LOGS_COMPUTED, HttpStatus.CONFLICT.value()));
		}
	}

	@Override
	public DownloadStatusJson getDownloadStatus() {
		DownloadStatusJson result = new DownloadStatusJson();
		// A successful tryLock means no download is running, and the lock is released at once;
		// from the downloading thread itself it would also succeed, since the lock is reentrant.
		if (downloadLock.tryLock()) {
			result.setStatus(DownloadStatus.READY);
			downloadLock.unlock();
		} else {
			result.setStatus(DownloadStatus.IN_PROGRESS);
		}
		return result;
	}

	private String parseOutPort() {
		int lastIndexOf = url.lastIndexOf(":");
		if(lastIndexOf == -1) {
			throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.PORT_UNABLE_TO_PARSE, HttpStatus.INTERNAL_SERVER_ERROR.value(), url));
		}
		String fromPort = url.substring(lastIndexOf);
		Pattern pattern = Pattern.compile(":([0-9]+)");
		Matcher matcher = pattern.matcher(fromPort);
		if (matcher.find()) {
			return matcher.group(1);
		}
		throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.PORT_UNABLE_TO_PARSE, HttpStatus.INTERNAL_SERVER_ERROR.value(), url));
	}

}
