/*
 * Maps a local user name or a group name to a comma-separated list of role names read from
 * roles.xml under the working directory's webapps path. Each lookup parses the file again into the
 * shared static rolesDoc. It then scans every role element's children for a name attribute equal
 * to the argument.
 */
package com.sl.security;

import java.io.File;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class RoleMapping {
	static File localRolesFile;
	static Document rolesDoc = null;
	
	public static void readRolesFile()
	{
		String tomcatDir = System.getProperty("user.dir");
		localRolesFile =  new File(tomcatDir, "/webapps/surveyor/WEB-INF/roles.xml");
		SAXBuilder builder = new SAXBuilder();		
		// On a JDOMException the stack trace is printed and rolesDoc keeps its previous value,
		// which is null if no parse has succeeded yet.
		try 
		   {
		      rolesDoc = builder.build(localRolesFile);
		   }
		   catch (JDOMException e1) 
		   {
		      e1.printStackTrace();
		   }
	}
	
	public static String getRolesByUser(String user)
	{
		readRolesFile();
		String roles = "";
	
	
		// The inner break adds each role at most once; for example, a user listed under roles
		// admin and viewer gives "admin,viewer".
		List <Element> nodelist = rolesDoc.getRootElement().getChildren("role");
		for (Element e : nodelist)
		{
			List <Element> userList = e.getChildren("local-user");
			for (Element userElem : userList)
			{
				if (userElem.getAttribute("name") != null)
				{
					if (userElem.getAttributeValue("name").equals(user))
					{
						roles += e.getAttributeValue("name") + ",";
						break;
					}
				}
			}
		}
		// Removes the trailing comma; with no match the result is the empty string.
		if (roles.length() > 0)
			roles = roles.substring(0, roles.length() - 1);
		
			return roles;
	}
	/**
	 * Same scan as getRolesByUser, but it matches group children instead of local-user children.
	 */
	public static String getRolesByGroup(String group)
	{
		readRolesFile();
		String roles = "";
	
	
		List <Element> nodelist = rolesDoc.getRootElement().getChildren("role");
		for (Element e : nodelist)
		{
			List <Element> userList = e.getChildren("group");
			for (Element userElem : userList)
			{
				if (userElem.getAttribute("name") != null)
				{
					if (userElem.getAttributeValue("name").equals(group))
					{
						roles += e.getAttributeValue("name") + ",";
						break;
					}
				}
			}
		}
		if (roles.length() > 0)
			roles = roles.substring(0, roles.length() - 1);
		
			return roles;
	}
}
