/*
 * Shared constant values: an online flag, help and trace-upload addresses, a forum id, the
 * preferences name, and task identifiers each paired with a display description.
 */
package com.evreren.tfondo.client;

public class Constants 
{
	public static final boolean ONLINE = true;
	public static final String HELPURL = "http://www.appmaker.example/help.html";
	public static final int MY_FORUM_ID = 19;
    /**
     * Task identifiers are compared case-insensitively in resultFromTask implementations such as
     * DetailsView's.
     */
    public static final String TASK_SEARCH = "search";
    public static final String TASK_SEARCH_DESC = "Searching";
    public static final String TASK_DOWNLOAD = "download";
    public static final String TASK_DOWNLOAD_DESC = "Downloading";
    public static final String PREFNAME = "TFondo";	
    public static final String STACKTRACEURL = "http://www.appmaker.example/traces/server.php";
}
