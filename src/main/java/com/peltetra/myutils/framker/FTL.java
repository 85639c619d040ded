/*
 * Renders FreeMarker templates from the classpath into strings, using one Configuration that the
 * static block sets up once.
 */
package com.peltetra.myutils.framker;

import java.io.StringWriter;
import java.util.Map;

import freemarker.template.Configuration;

/**
 * freemarker 模板生成字符串.
 */

public class FTL {

	private static Configuration cfg = new Configuration(Configuration.VERSION_2_3_33);

	static {
		cfg.setClassForTemplateLoading(FTL.class, "/");
		cfg.setDefaultEncoding("UTF-8");
	}

	/**
	 * 以 map 填充 classpath 目录 dir 下的模板 name
	 * 
	 * @param params
	 * @param dir
	 * @param name
	 * @return 生成的字符串
	 */
	public static String doString(Map<String, String> params, String dir, String name) {
		try {
			StringWriter out = new StringWriter();
			// dir and name are joined as given and resolved from the classpath root, so dir needs
			// its trailing slash. Any failure becomes an IllegalStateException naming the
			// template.
			cfg.getTemplate(dir + name).process(params, out);
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException("模板生成错误：" + name, e);
		}
	}
}
