/*
 * Holds one article's image, title, text, date, link and source name and link as mutable fields
 * that all start as null; each getter returns exactly what its setter last stored, with no checks
 * and no copies.
 */
package com.dormevo.utils;

import android.graphics.Bitmap;

import java.util.Date;

public class ArticleData
{
	private Bitmap	fImage		= null;
	private String	fTitle		= null;
	private String	fText		= null;
	/**
	 * The Date is kept by reference, so a caller that later changes the Date it passed in also
	 * changes this article's date.
	 */
	private Date	fDate		= null;
	private String	fURL		= null;
	private String	fSourceName = null;
	private String	fSourceURL	= null;

	public Bitmap getImage()
	{
		return this.fImage;
	}

	public void setImage(Bitmap aImage)
	{
		this.fImage = aImage;
	}

	public String getTitle()
	{
		return this.fTitle;
	}

	public void setTitle(String aText)
	{
		this.fTitle = aText;
	}

	public String getText()
	{
		return this.fText;
	}

	public void setText(String aText)
	{
		this.fText = aText;
	}

	public Date getDate()
	{
		return this.fDate;
	}

	public void setDate(Date aDate)
	{
		this.fDate = aDate;
	}

	public String getURL()
	{
		return this.fURL;
	}

	public void setURL(String aURL)
	{
		this.fURL = aURL;
	}

	public String getArticleSourceName()
	{
		return this.fSourceName;
	}

	public String getArticleSourceURL()
	{
		return this.fSourceURL;
	}

	public void setArticleSourceName(String aName)
	{
		this.fSourceName = aName;
	}

	public void setArticleSourceURL(String aURL)
	{
		this.fSourceURL = aURL;
	}

	/**
	 * Leaves every field null; callers fill them through the setters.
	 */
	public ArticleData()
	{
	}
}
