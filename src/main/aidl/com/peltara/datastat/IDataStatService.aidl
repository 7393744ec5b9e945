package com.peltara.datastat;

interface IDataStatService {
	void record(String catagray, String json);
}
