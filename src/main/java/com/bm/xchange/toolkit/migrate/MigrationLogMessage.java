/*
 * Holds the fields of one migration log entry, filled through setters, and renders them as a
 * single line. getPrintMessage formats the timestamp through MigrateClientImpl, then joins the
 * non-blank fields in a fixed order with the delimiter.
 */
package com.bm.xchange.toolkit.migrate;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MigrationLogMessage {

	/**
	 * Separator placed between printed parts; setDelimeter changes it for later getPrintMessage
	 * calls.
	 */
	private String delimeter = " :: ";
	
	private Date timeStamp;
	private String level;
	
	private String category;
	private String event;
	private String eventStatus;
	
	private String resource;
	private String summary;	
	
	/**
	 * Not included in getPrintMessage output.
	 */
	private String timeInNano;
	
	public MigrationLogMessage() {
		super();
	}

	public String getDelimeter() {
		return delimeter;
	}

	public void setDelimeter(String delimeter) {
		this.delimeter = delimeter;
	}

	public String getTimeInNano() {
		return timeInNano;
	}

	public void setTimeInNano(String timeInNano) {
		this.timeInNano = timeInNano;
	}

	/**
	 * Jackson parses the timestamp with this pattern, treating the trailing Z as a literal
	 * character.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public void setEventStatus(String eventStatus) {
		this.eventStatus = eventStatus;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public Date getTimeStamp() {
		return timeStamp;
	}

	public String getLevel() {
		return level;
	}

	public String getEvent() {
		return event;
	}

	public String getEventStatus() {
		return eventStatus;
	}

	public String getCategory() {
		return category;
	}

	public String getResource() {
		return resource;
	}

	public String getSummary() {
		return summary;
	}
	
	public String getPrintMessage() {
		
		// A null timestamp becomes an empty string, which the blank filter then drops.
		String time = (null != timeStamp) ? MigrateClientImpl.formatISO8601Date(timeStamp) : "";
		
		// joins the non-blank parts with the delimiter
		String message = Stream.of(time, level, category, event, eventStatus, resource, summary).
						filter(str -> (null != str && !str.isBlank())).collect(Collectors.joining(delimeter));
		
		// With level "INFO", event "copy" and everything else null, this returns "INFO :: copy";
		// if every part is null or blank, it returns "".
		return message;
	}
}
