package com.peltara.datastat.service;

import com.peltara.datastat.IDataStatService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the statistics app's DataStatService, which is another program: it keeps every record it is
 * sent, in order, as "catagray json".
 */
public class DataStatService extends IDataStatService.Stub {

	public final List<String> records = Collections.synchronizedList(new ArrayList<>());

	@Override
	public void record(String catagray, String json) {
		records.add(catagray + " " + json);
	}
}
