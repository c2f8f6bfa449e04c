/*
 * Describes a calendar entry sent to a set of receivers: creator, start and end in milliseconds,
 * title, place, content, a reminder choice and an optional repeat rule named by the REPEAT_TYPE
 * constants. Receivers live in one final set that the setters copy into, while every other field
 * is a plain property.
 */
package com.zennotec.com.open.commons;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 通讯开放平台的mis日程
 */
public class OpenMisCalendar {
	
	public static final String REPEAT_TYPE_DAY = "day";
	public static final String REPEAT_TYPE_WEEK = "week";
	public static final String REPEAT_TYPE_MONTH = "month";

	/**
	 * Reminder choices; the timed constants carry a number that matches their name counted in
	 * minutes, e.g. HINT_1_HOUR is 60 and HINT_1_DAY is 24*60 = 1440.
	 */
	public static enum CalHint {
		HINT_NO(-1),
		HINT_ON_TIME(0),		
		HINT_5_MIN(5),
		HINT_10_MIN(10),
		HINT_30_MIN(30),
		HINT_1_HOUR(60),
		HINT_3_HOUR(180),
		HINT_6_HOUR(360),
		HINT_1_DAY(1440);
		
		private final int hint;
		
		private CalHint(int h) {
			hint = h;
		}
		
		public int getHint() {
			return hint;
		}
	}

	protected String creator;							//mis产生人
	/**
	 * Final, so getReceivers hands back the live set and duplicate names collapse; setReceivers
	 * copies into it instead of replacing it.
	 */
	protected final Set<String> receivers = new HashSet<String>(); 				//接收人
	protected long startTime;							//开始时间(ms)
	protected long endTime;							//结束时间(ms)
	protected String title;							//标题
	protected String place;							//地点
	protected String content;							//内容
	protected CalHint hint = CalHint.HINT_NO;						//提醒
	protected String repeatType;						//重复日程的类型
	protected long repeatEnd;							//重复日程的结束日期

	/**
	 * Defaults the entry to start now and end one hour later: 3600*1000 = 3,600,000 ms.
	 */
	public OpenMisCalendar() {
		startTime = System.currentTimeMillis();
		endTime = startTime + 3600*1000;
	}

	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public Set<String> getReceivers() {
		return receivers;
	}
	/**
	 * Clears first, so passing null empties the receiver set; a non-null set is copied, so later
	 * changes to it do not reach this object.
	 */
	public void setReceivers(Set<String> userNames) {
		receivers.clear();
		if(userNames!=null) {
			receivers.addAll(userNames);
		}
	}
	public void addReceiver(String userName) {
		// Null, empty and whitespace-only names are skipped without notice.
		if(StringUtils.isNotBlank(userName)) {
			this.receivers.add(userName);
		}	
	}
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPlace() {
		return place;
	}
	public void setPlace(String place) {
		this.place = place;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public CalHint getHint() {
		return hint;
	}
	public void setHint(CalHint hint) {
		this.hint = hint;
	}
	public String getRepeatType() {
		return repeatType;
	}
	public void setRepeatType(String repeatType) {
		this.repeatType = repeatType;
	}
	public long getRepeatEnd() {
		return repeatEnd;
	}
	public void setRepeatEnd(long repeatEnd) {
		this.repeatEnd = repeatEnd;
	}

}
