/*
 * Stand-in for the maker's common library (cn.com.do1.common), which no registry serves: only
 * the type that IDataSource.getXmlData returns; this library calls none of its members.
 */
package cn.com.do1.common.util.xml;

/**
 * XML数据
 */
public class JDomXMLUtil {
}
