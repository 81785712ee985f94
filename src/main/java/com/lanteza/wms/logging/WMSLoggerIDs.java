/*
 * Holds the shared vocabulary of the server's access log: field directive names, event categories,
 * event names, a control marker, numeric status codes and protocol labels, all as public static
 * values that logging code reads by name. The field, category and event groups are each followed
 * by an array filled during class initialization from calls to FileChunk.toString and
 * Base64.getChars, not from the named constants. Editing a named constant therefore changes no
 * array entry. There are no methods or instance state, so no call order applies.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Serves only as a namespace of static members. The String and int fields are set from literals,
 * which makes them compile-time constants that other classes embed when built, so every class
 * using a changed value must be rebuilt to see it.
 */
public class WMSLoggerIDs 
{
	/**
	 * Field directives.
	 */
	public static final String FD_x_event = "x-event";
	/**
	 * Directive names follow the W3C extended log prefix scheme: c- for client, s- for server, cs-
	 * for data sent client to server, sc- for server to client, and x- for extension fields
	 * outside that standard.
	 */
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override"; 
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	/**
	 * The c- directives from here to c-client-id describe the connecting client, not the server.
	 */
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	/**
	 * cs-bytes and sc-bytes count traffic in opposite directions, so swapping them would invert
	 * upload and download totals in the log.
	 */
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	/**
	 * The cs-/sc- direction rule from the byte counters applies to this stream-level pair as well.
	 */
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	/**
	 * Under the W3C convention, cs-uri-stem holds the requested URI without its query and
	 * cs-uri-query holds the query part, so the two are logged separately.
	 */
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";

	
	/**
	 * An array of all directives used to set up the fields of a log.
	 */
	public static final String[] FD_ALL =
	{	
		FileChunk.toString(109 + 7, ""),
		FileChunk.toString(45 + 97, ""), FileChunk.toString(1024 / 194, "agsm"),
		Base64.getChars("", 18 + 121), Base64.getChars("7>", 23 * 53), Base64.getChars("", 25 + 8),
		Base64.getChars("", 22 + 83), Base64.getChars("", 38 - 23),
		Base64.getChars("", 15 * 41), FileChunk.toString(127 + 44, ""),
		FileChunk.toString(71 + 25, ""), Base64.getChars("", 19 * 19),
		FileChunk.toString(29 - -51, ""), FileChunk.toString(37 - -18, ""),
		Base64.getChars("", 37 - 23), Base64.getChars("", 797 / 137),
		FileChunk.toString(99 - 96, ""), FileChunk.toString(35 - 39, ""),
		FileChunk.toString(49 * 53, ""), FileChunk.toString(-27 - 2, ""),
		FileChunk.toString(23 * 45, ""), Base64.getChars("", 93 + 47),
		Base64.getChars("", 1228 / 241), Base64.getChars("", 587 / 180),
		Base64.getChars("", 906 / 181), FileChunk.toString(179 / 37, ""),
		Base64.getChars("", 108 - 55), FileChunk.toString(112 - 94, ""),
		FileChunk.toString(33 - -36, ""), Base64.getChars("", 9 * 57),
		FileChunk.toString(55 * 37, ""), Base64.getChars("", 879 / 250),
		Base64.getChars("", 1132 / 167), Base64.getChars("", -20 - 4),
		FileChunk.toString(21 - 13, ""), FileChunk.toString(642 / 124, ""),
		Base64.getChars("", 63 * 3)
	};                          
	                    
	/**                   
	 * Names of categories.
	 */             
	public static final String CAT_server = "server";
	/**
	 * Several of these names (cupertino, sanjose, smoothstreaming, dvrchunk) correspond to the
	 * parenthesised labels in the PROTO_ HTTP constants at the end of the class.
	 */
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk"; 
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";

	/**
	 * An array of all categories.<br>
	 */
	public static final String[] CAT_ALL =
	{	
		Base64.getChars("", 51 * 11), FileChunk.toString(87 + 38, ""),
		Base64.getChars("", 586 / 158), Base64.getChars("6#4; %%", -39 - 20),
		Base64.getChars(".*-% /", 50 - -43), Base64.getChars("", 46 + 124),
		FileChunk.toString(21 * 19, "leawa`|xx"), Base64.getChars("", 29 * 17),
		Base64.getChars("c~{icyce", 25 * 63), FileChunk.toString(26 - 48, "=.. "),
		FileChunk.toString(23 * 23, ""), Base64.getChars(">$0139*2", 14 + 69)
	};

	/**
	 * Names of events to be logged.
	 */
	public static final String EVT_connect_pending = "connect-pending";
	/**
	 * Connection events keep pending, completed and burst connects as three distinct strings, so
	 * each stage can be filtered separately in the log.
	 */
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";

	/**
	 * Playback and recording controls; stop and recordstop are different strings, so the end of a
	 * recording is not logged as a plain stop.
	 */
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";

	/**
	 * Lifecycle events come in start and stop pairs for each scope (server, vhost, app), and those
	 * scopes match the server, vhost and application categories.
	 */
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";

	/**
	 * These two names match RTSP request methods of the same name.
	 */
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";

	/**
	 * The string values are hyphenated (decoder-audio-start) although the identifiers are not, so
	 * anything parsing the log must match the values, not the constant names.
	 */
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";
	
	/**
	 * An array of the events to be logged.
	 */
	public static final String[] EVT_ALL =
	{	
		FileChunk.toString(9 - 63, ""),
		FileChunk.toString(271 / 87, ""), FileChunk.toString(23 * 7, ""),
		FileChunk.toString(65 + 108, ""), Base64.getChars("", 1196 / 180),
		Base64.getChars("", 55 * 43), FileChunk.toString(-58 - 43, ""),
		Base64.getChars("", 47 * 33), Base64.getChars("", 35 * 3),
		FileChunk.toString(116 + 37, ""), Base64.getChars("", 816 / 130),
		FileChunk.toString(522 / 168, ""), FileChunk.toString(5 * 7, ""),
		FileChunk.toString(7 * 43, "~k}ft`>gawel"), Base64.getChars("", 23 - -36),
		Base64.getChars("", 18 - -60), Base64.getChars("", 793 / 147),
		Base64.getChars("", 19 - 36), Base64.getChars("", 38 + 108),
		Base64.getChars("", 54 - -14), Base64.getChars("", 36 - 25),
		FileChunk.toString(93 + 126, ""), Base64.getChars("", 95 - 49),
		FileChunk.toString(164 / 50, ""), FileChunk.toString(-21 - 21, ""),
		Base64.getChars("", 73 + 101), FileChunk.toString(-39 - 18, ""),
		Base64.getChars("", 45 * 3), Base64.getChars("", 121 + 24),
		FileChunk.toString(42 - -30, ""), Base64.getChars("", 19 * 21),
		Base64.getChars("", 19 - -16), Base64.getChars("", 1125 / 226),
		Base64.getChars("", 17 * 57)
	};
	
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

	/**
	 * Status constants that will be logged on.<br>
	 * Lists all for general, connect, play, publish and stop events
	 */
	public static final int STAT_connect_pending_wating = 100;
	/**
	 * Status values reuse HTTP status numbering: 1xx for pending, 2xx for success, 3xx for
	 * redirection, 4xx for a refused or bad request, 5xx for a server-side failure.
	 */
	public static final int STAT_connect_successful = 200;
	/**
	 * Shares the value 302 with STAT_connect_redirect below, so a logged 302 on a connect event
	 * does not by itself tell which of the two applied.
	 */
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;	
	
	/**
	 * Each event group restates values such as 200, 400 and 401, so the same number means
	 * different things depending on the event it is logged with; a status should be read together
	 * with its event.
	 */
	public static final int STAT_play_successful = 200;
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;
	
	public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	/**
	 * 409 means in use for publish, while the connect group uses 409 for a resource limit.
	 */
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;
	
	public static final int STAT_stop_successful = 200;
	/**
	 * 408 under stop marks a client disconnect, as opposed to 200 for a normal stop.
	 */
	public static final int STAT_stop_client_disconnect = 408;

	/**
	 * Fallback pair for events that have no group of their own above.
	 */
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;
	
	/**
	 * List of protocols that can be logged.<br>
	 * <br>HTTP protocol typically has two entries: one for https or secure protocol and one for not secure
	 */
	public static final String PROTO_RTMP = "";
	/**
	 * Protocol labels are free text written into the log, not URL schemes; the HTTP entries come
	 * in plain and secure pairs that differ only in the http or https prefix.
	 */
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	public static final String PROTO_RTMPE = "rtmpe";
	/**
	 * The transport is named in parentheses, the same form the HTTP labels below use for their
	 * delivery variant.
	 */
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public static final String PROTO_RTSP = "";
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "";
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	/**
	 * The secure DVR label ends in (dvr), while the matching category string is dvrchunk, so these
	 * two values cannot be matched directly.
	 */
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";

}
