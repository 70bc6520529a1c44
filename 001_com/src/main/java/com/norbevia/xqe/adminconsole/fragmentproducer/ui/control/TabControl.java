/*
 * Renders a row of tabs, one per added Page, above the content of the active page, all inside an
 * outer span. draw nests layout tables and picks a first, middle or last tab routine for each page
 * by its position; these routines decide where one-pixel vertical border cells go. drawLine then
 * adds a filler cell, and finally the active page draws itself. Pages are kept in insertion order.
 * setActivePage must be given a non-null page before draw, because draw calls activePage.draw
 * directly.
 */
package com.norbevia.xqe.adminconsole.fragmentproducer.ui.control;

import com.norbevia.xqe.adminconsole.fragmentproducer.htmlgen.HtmlBurner;
import com.norbevia.xqe.adminconsole.fragmentproducer.ui.page.Page;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public class TabControl implements Control
{
   public TabControl() {
      pages = new ArrayList<Page>();
   }

   /**
    * @return pages
    */
   public List<Page> getAllPages()
   {
      // Returns the live field rather than a copy, so changes a caller makes to the list appear in
      // the next draw.
      return pages;
   }
   
   
   public void addPage(Page page)
   {
      pages.add(page);
   }

   public Page getActivePage()
   {
      return activePage;
   }

   public void setActivePage(Page aPage)
   {
      activePage = aPage;
   }

   public void draw(HtmlBurner aBurner) throws XMLStreamException
   {
      // An empty list is rejected before anything is written, so no half-open span is left in the
      // burner.
      int len = pages.size();
      if(len == 0)
         throw new IllegalArgumentException("Cannot create a Tab Control with 0 pages.");
      // The outer span holds both the tab strip and the page content. The outer table is 20 high
      // and full width, and its single cell aligns the inner tab row to the bottom right.
      aBurner.elementStart("span");
      aBurner.elementStart("table");
      aBurner.addAttribute("height", STR_TWENTY);
      aBurner.addAttribute("cellspacing", STR_ZERO);
      aBurner.addAttribute("cellpadding", STR_ZERO);
      aBurner.addAttribute("border", STR_ZERO);
      aBurner.addAttribute("width", "100%");
      aBurner.elementStart("tr");
      aBurner.elementStart("td");
      aBurner.addAttribute("valign", "bottom");
      aBurner.addAttribute("align", "right");
      aBurner.elementStart("table");
      aBurner.addAttribute("cellspacing", STR_ZERO);
      aBurner.addAttribute("cellpadding", STR_ZERO);
      aBurner.addAttribute("border", STR_ZERO);
      aBurner.elementStart("tr");
      for(int i = 0; i < len; i++)
      {
         Page chp = pages.get(i);
         // If activePage equals no page in the list, no tab is drawn active, although that page is
         // still drawn below.
         boolean isActive = chp.equals(activePage);
         // Position picks the routine. With three pages, index 0 is first, 1 is middle and 2 is
         // last. With one page only drawFirstTab runs, because i == 0 is tested before i + 1 ==
         // len.
         if(i == 0)
            drawFirstTab(aBurner, chp, isActive);
         else
            if(i + 1 == len)
               drawLastTab(aBurner, chp, isActive);
            else
               drawMiddleTab(aBurner, chp, isActive);
      }

      drawLine(aBurner);
      aBurner.elementEnd("tr");
      aBurner.elementEnd("table");
      aBurner.elementEnd("td");
      aBurner.elementEnd("tr");
      aBurner.elementEnd("table");
      // The content is written after every tab table is closed, so it sits below the strip inside
      // the span. A null activePage throws NullPointerException here, after the tabs have already
      // been written.
      activePage.draw(aBurner);
      aBurner.elementEnd("span");
   }

   /**
    * Fills the rest of the tab row with a full-width cell 18 high. It uses the same spacer, text
    * and one-pixel tabBorder rows as an inactive tab, but has no link and no text.
    */
   protected void drawLine(HtmlBurner aBurner) throws XMLStreamException
   {
      aBurner.elementStart("td");
      aBurner.addAttribute("height", STR_EIGHTEEN);
      aBurner.addAttribute("width", "100%");
      aBurner.elementStart("table");
      aBurner.addAttribute("width", "100%");
      aBurner.addAttribute("height", STR_EIGHTEEN);
      aBurner.addAttribute("cellspacing", STR_ZERO);
      aBurner.addAttribute("cellpadding", STR_ZERO);
      aBurner.addAttribute("border", STR_ZERO);
      aBurner.elementStart("td");
      aBurner.elementStart("img");
      aBurner.addAttribute("height", STR_ONE);
      aBurner.addAttribute("width", "100%");
      aBurner.addAttribute("src", "$WEB$/ps/images/space.gif");
      aBurner.elementEnd("img");
      aBurner.elementEnd("td");
      aBurner.elementStart("tr");
      aBurner.elementStart("td");
      aBurner.addAttribute("height", STR_EIGHTEEN);
      aBurner.addAttribute("align", "center");
      aBurner.addAttribute("class", "tableText");
      aBurner.elementEnd("td");
      aBurner.elementEnd("tr");
      aBurner.elementStart("tr");
      aBurner.elementStart("td");
      aBurner.addAttribute("height", STR_ONE);
      aBurner.addAttribute("width", "100%");
      aBurner.addAttribute("class", "tabBorder");
      aBurner.elementEnd("td");
      aBurner.elementEnd("tr");
      aBurner.elementEnd("table");
      aBurner.elementEnd("td");
   }

   protected void drawFirstTab(HtmlBurner aBurner, Page aPage, boolean isActive)
      throws XMLStreamException
   {
      // A border goes to the left of the first tab only when it is active, so the active tab is
      // framed on that side.
      if(isActive)
      {
         drawLeftVerticalBorder(aBurner);
         drawActiveTab(aBurner, aPage);
      } else
      {
         drawInactiveTab(aBurner, aPage);
      }
   }

   protected void drawLastTab(HtmlBurner aBurner, Page aPage, boolean isActive)
      throws XMLStreamException
   {
      // Border trace with three pages. If the middle tab is active, the row is tab0, border, tab1,
      // border, tab2. If the last tab is active, it is tab0, border, tab1, border, tab2, border.
      drawLeftVerticalBorder(aBurner);
      if(isActive)
      {
         drawActiveTab(aBurner, aPage);
         // Only an active last tab gets a border on its right, closing its frame.
         drawLeftVerticalBorder(aBurner);
      } else
      {
         drawInactiveTab(aBurner, aPage);
      }
   }

   protected void drawMiddleTab(HtmlBurner aBurner, Page aPage, boolean isActive)
      throws XMLStreamException
   {
      // Middle tabs always get a left border, which also acts as the right edge of the tab before
      // them.
      drawLeftVerticalBorder(aBurner);
      if(isActive)
         drawActiveTab(aBurner, aPage);
      else
         drawInactiveTab(aBurner, aPage);
   }

   /**
    * A cell one pixel wide and 20 high, holding a nested table with one 18-high tabBorder cell and
    * a 1x1 spacer image. It is the vertical divider between tabs.
    */
   protected void drawLeftVerticalBorder(HtmlBurner aBurner)
      throws XMLStreamException
   {
      aBurner.elementStart("td");
      aBurner.addAttribute("width", STR_ONE);
      aBurner.addAttribute("height", STR_TWENTY);
      aBurner.elementStart("table");
      aBurner.addAttribute("width", "100%");
      aBurner.addAttribute("height", STR_TWENTY);
      aBurner.addAttribute("cellspacing", STR_ZERO);
      aBurner.addAttribute("cellpadding", STR_ZERO);
      aBurner.addAttribute("border", STR_ZERO);
      aBurner.elementStart("tr");
      aBurner.elementStart("td");
      aBurner.addAttribute("width", STR_ONE);
      aBurner.addAttribute("height", STR_EIGHTEEN);
      aBurner.addAttribute("class", "tabBorder");
      aBurner.elementStart("img");
      aBurner.addAttribute("height", STR_ONE);
      aBurner.addAttribute("width", STR_ONE);
      aBurner.addAttribute("src", "$WEB$/ps/images/space.gif");
      aBurner.elementEnd("img");
      aBurner.elementEnd("td");
      aBurner.elementEnd("tr");
      aBurner.elementEnd("table");
      aBurner.elementEnd("td");
   }

   /**
    * Top spacer row as wide as the page size, then a centered link to the page's href with its
    * localized title, then a one-pixel bottom row with class tabBorder.
    */
   protected void drawInactiveTab(HtmlBurner aBurner, Page aPage)
      throws XMLStreamException
   {
      aBurner.elementStart("td");
      aBurner.addAttribute("height", STR_EIGHTEEN);
      aBurner.addAttribute("width", aPage.getSize());
      aBurner.elementStart("table");
      aBurner.addAttribute("width", "100%");
      aBurner.addAttribute("height", STR_EIGHTEEN);
      aBurner.addAttribute("cellspacing", STR_ZERO);
      aBurner.addAttribute("cellpadding", STR_ZERO);
      aBurner.addAttribute("border", STR_ZERO);
      aBurner.elementStart("td");
      aBurner.elementStart("img");
      aBurner.addAttribute("height", STR_ONE);
      aBurner.addAttribute("width", aPage.getSize());
      aBurner.addAttribute("src", "$WEB$/ps/images/space.gif");
      aBurner.elementEnd("img");
      aBurner.elementEnd("td");
      aBurner.elementStart("tr");
      aBurner.elementStart("td");
      aBurner.addAttribute("height", STR_EIGHTEEN);
      aBurner.addAttribute("align", "center");
      aBurner.addAttribute("class", "tableText");
      aBurner.elementStart("a");
      String href = aPage.getHref();
      aBurner.addAttribute("href", href);
      ControlHelper.addLocalizedString(aBurner, aPage.getTitle());
      aBurner.elementEnd("a");
      aBurner.elementEnd("td");
      aBurner.elementEnd("tr");
      aBurner.elementStart("tr");
      aBurner.elementStart("td");
      aBurner.addAttribute("height", STR_ONE);
      aBurner.addAttribute("width", aPage.getSize());
      aBurner.addAttribute("class", "tabBorder");
      aBurner.elementEnd("td");
      aBurner.elementEnd("tr");
      aBurner.elementEnd("table");
      aBurner.elementEnd("td");
   }

   /**
    * Compared with drawInactiveTab, the tabBorder row moves to the top, and the title is plain
    * text with class portlet-form-field-label instead of a link, so the current tab is not
    * clickable.
    */
   protected void drawActiveTab(HtmlBurner aBurner, Page aPage)
      throws XMLStreamException
   {
      aBurner.elementStart("td");
      aBurner.addAttribute("height", STR_EIGHTEEN);
      aBurner.addAttribute("width", aPage.getSize());
      aBurner.elementStart("table");
      aBurner.addAttribute("width", "100%");
      aBurner.addAttribute("height", STR_EIGHTEEN);
      aBurner.addAttribute("cellspacing", STR_ZERO);
      aBurner.addAttribute("cellpadding", STR_ZERO);
      aBurner.addAttribute("border", STR_ZERO);
      aBurner.elementStart("tr");
      aBurner.elementStart("td");
      aBurner.addAttribute("class", "tabBorder");
      aBurner.elementStart("img");
      aBurner.addAttribute("height", STR_ONE);
      aBurner.addAttribute("width", aPage.getSize());
      aBurner.addAttribute("src", "$WEB$/ps/images/space.gif");
      aBurner.elementEnd("img");
      aBurner.elementEnd("td");
      aBurner.elementEnd("tr");
      aBurner.elementStart("tr");
      aBurner.elementStart("td");
      aBurner.addAttribute("height", STR_EIGHTEEN);
      // The text cell is fixed at 200 wide, whatever page size the outer cell uses.
      aBurner.addAttribute("width", "200");
      aBurner.addAttribute("align", "center");
      aBurner.addAttribute("class", "portlet-form-field-label");
      ControlHelper.addLocalizedString(aBurner, aPage.getTitle());
      aBurner.elementEnd("td");
      aBurner.elementEnd("tr");
      aBurner.elementEnd("table");
      aBurner.elementEnd("td");
   }

   /**
    * Insertion order decides which page gets the first, middle or last tab layout.
    */
   protected List<Page> pages;
   /**
    * Null until setActivePage. draw compares it with equals against each page and then draws it as
    * the content.
    */
   protected Page activePage;
   private static final String STR_TWO_K = "200";
   private static final String STR_TWENTY = "20";
   private static final String STR_ZERO = "0";
   private static final String STR_EIGHTEEN = "18";
   private static final String STR_ONE = "1";
}
