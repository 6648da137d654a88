/*
 * Builds PacletInfo objects from a parsed expression tree. The first normal expression visited
 * decides the shape: a PacletGroup or PacletSite head sends each part to a fresh visitor and
 * collects one PacletInfo per part. A Paclet head creates one PacletInfo in thisPi, clears
 * isTopLevel, and returns true so its rule children come back through this visitor and set fields.
 * Errors are never thrown out of visit; they are stored in exc, and a caller must check exc after
 * accept.
 */
package com.fenvetra.paclet.impl;

import com.fenvetra.mexpr.MExpr;
import com.fenvetra.mexpr.MInteger;
import com.fenvetra.mexpr.MNormal;
import com.fenvetra.mexpr.MReal;
import com.fenvetra.mexpr.MString;
import com.fenvetra.mexpr.MSymbol;
import com.fenvetra.mexpr.MTypeset;
import com.fenvetra.mexpr.visitors.MExprVisitor;
import com.fenvetra.paclet.PacletInfoException;
import com.fenvetra.paclet.Utils;
import com.fenvetra.paclet.extension.Extension;
import com.fenvetra.paclet.extension.ExtensionFactory;

public class PacletInfoVisitor implements MExprVisitor {
  /**
   * Stays empty until a valid top-level head is seen; then it holds one entry for a Paclet, or one
   * per part for a group or site.
   */
  public PacletInfo[] pacletInfos = new PacletInfo[0];
  String location = null;
  private PacletInfo thisPi;
  /**
   * Once false, every normal expression reaching this visitor is treated as a key -> value rule
   * applied to thisPi.
   */
  boolean isTopLevel = true;
  /**
   * Set instead of throwing, so a failed visit returns false and leaves pacletInfos possibly
   * partly filled.
   */
  public PacletInfoException exc;

  public PacletInfoVisitor(String location){
    this.location = location;
  }

  public void visit(MSymbol symbol) {
  }

  public void visit(MString mString) {
  }

  public void visit(MTypeset mTypeset) {
  }

  public boolean visit(MNormal normal) {
    boolean processChildren = false;
    try {
      MExpr normalHead = normal.head();
      if (isTopLevel) {
        // First expression
        if (!(normalHead instanceof MSymbol)) {
          throw new PacletInfoException(PacletInfoException.BAD_EXPRESSION, location);
        }
        String normalHeadName = ((MSymbol)normalHead).symbolName();
        if (normalHeadName.equals(PacletInfo.PACLET_GROUP) || normalHeadName.equals("PacletSite")) {
          int nPacletInfos = normal.length();
          pacletInfos = new PacletInfo[nPacletInfos];
          PacletInfoVisitor pacletInfoVisitor;
          for (int i=0; i<nPacletInfos; i++) {
            // A new visitor per part starts with isTopLevel true, so each part is checked for its
            // own head. Parts are 1-based: a group of three reads part(1) to part(3) into slots 0
            // to 2.
            pacletInfoVisitor = new PacletInfoVisitor(location);
            normal.part(i+1).accept(pacletInfoVisitor);
            // A part whose reading failed gives its error, not its partly filled entry.
            if (pacletInfoVisitor.exc != null) {
              throw pacletInfoVisitor.exc;
            }
            // A nested group with zero or several parts yields other than one entry and is
            // rejected here.
            if (pacletInfoVisitor.pacletInfos.length != 1) {
              throw new PacletInfoException(PacletInfoException.BAD_PACLET_ELEMENT, location);
            }
            pacletInfos[i] = pacletInfoVisitor.pacletInfos[0];
          }
        } else if (normalHeadName.equals(PacletInfo.PACLET)) {
          // Call all sub nodes
          isTopLevel = false;
          pacletInfos = new PacletInfo[1];
          thisPi = new PacletInfo();
          pacletInfos[0] = thisPi;          
          processChildren = true;
        } else {
          throw new PacletInfoException(PacletInfoException.BAD_EXPRESSION, location);          
        }
      } else {
        if (!normalHead.sameQ(MExpr.RULEexpr)) {
          throw new PacletInfoException(PacletInfoException.BAD_EXPRESSION, location);        
        }
        if (normal.length() == 2) {
          // The key is matched by its string form, so the long and short names both work. For
          // example, N -> "x" sets name to x. A key matching none of the branches is skipped
          // without error.
          String longOrShort = normal.part(1).toString();
          
          MExpr rightHand = normal.part(2);
          
          if (longOrShort.equals(PacletInfo.PACLET_NAME_SHORT) || longOrShort.equals(PacletInfo.PACLET_NAME)) {
            // Most values are cast to MString; a value of another kind throws ClassCastException,
            // which the general catch wraps with the location.
            thisPi.name = ((MString)rightHand).toJavaString();
          } else if (longOrShort.equals(PacletInfo.PACLET_QUALIFIER_SHORT) || longOrShort.equals(PacletInfo.PACLET_QUALIFIER)) {
            thisPi.qualifier = ((MString)rightHand).toJavaString();
          } else if (longOrShort.equals(PacletInfo.PACLET_VERSION_SHORT) || longOrShort.equals(PacletInfo.PACLET_VERSION)) {
            // Version and MathematicaVersion go through toString and trimQuotes rather than a
            // cast, so a non-string value such as a number is accepted.
            thisPi.version = Utils.trimQuotes(rightHand.toString());
          } else if (longOrShort.equals(PacletInfo.PACLET_DESCRIPTION_SHORT) || longOrShort.equals(PacletInfo.PACLET_DESCRIPTION)) {
            thisPi.description = ((MString)rightHand).toJavaString();
          } else if (longOrShort.equals(PacletInfo.PACLET_ID)) {
            thisPi.id = ((MString)rightHand).toJavaString();
          } else if (longOrShort.equals(PacletInfo.PACLET_ROOT_SHORT) || longOrShort.equals(PacletInfo.PACLET_ROOT)) {
            thisPi.root = ((MString)rightHand).toJavaString();
          } else if (longOrShort.equals(PacletInfo.PACLET_MATHEMATICAVERSION_SHORT) || longOrShort.equals(PacletInfo.PACLET_MATHEMATICAVERSION)) {
            thisPi.mathematicaVersion = Utils.trimQuotes(rightHand.toString());
          } else if (longOrShort.equals(PacletInfo.PACLET_SYSTEMID_SHORT) || longOrShort.equals(PacletInfo.PACLET_SYSTEMID)) {
            int numberOfSystemIDs = rightHand.length();
            // A single string is a one-element list. Only a non-empty list replaces the default;
            // any other form leaves the previous systemIDs unchanged.
            if (rightHand instanceof MString) {
              thisPi.systemIDs = new String[] {((MString)rightHand).toJavaString()};
            } else if (rightHand.head().sameQ(MExpr.LISTexpr) && numberOfSystemIDs > 0) {
              thisPi.systemIDs = new String[numberOfSystemIDs];
              for (int i = 0; i < numberOfSystemIDs; i++) {
                thisPi.systemIDs[i] = ((MString)rightHand.part(i+1)).toJavaString();
              }
            }
          } else if (longOrShort.equals(PacletInfo.PACLET_BACKWARDCOMPATIBLE_SHORT) || longOrShort.equals(PacletInfo.PACLET_BACKWARDCOMPATIBLE)) {
            thisPi.backwardCompatible = ((MString)rightHand).toJavaString();
          } else if (longOrShort.equals(PacletInfo.PACLET_INSTALLFROMDOCREQUEST_SHORT) || longOrShort.equals(PacletInfo.PACLET_INSTALLFROMDOCREQUEST)) {
            // Any value whose string form is not True stores FALSE, so once this key is present
            // the field is never left null.
            thisPi.installFromDocRequest = (rightHand.toString().equals("True") ? Boolean.TRUE : Boolean.FALSE);
          } else if (longOrShort.equals(PacletInfo.PACLET_EXTENSIONS_SHORT) || longOrShort.equals(PacletInfo.PACLET_EXTENSIONS)) {
            int nExtensions = rightHand.length();
            // An empty list or a non-list leaves the extensions unchanged, which is the empty
            // default unless an earlier rule set them.
            if (rightHand.head().sameQ(MExpr.LISTexpr) && nExtensions > 0) {
              thisPi.extensions = new Extension[nExtensions];
              for (int i = 0; i < nExtensions; i++) {
                thisPi.extensions[i] = ExtensionFactory.createExtension(rightHand.part(i+1));
              }
            }
          }
        } else {
          throw new PacletInfoException(PacletInfoException.BAD_EXPRESSION, location);
        }

      }
    } catch(PacletInfoException pie) {
      // Returning false keeps the visitor from descending further once an error is recorded.
      exc = pie;
      return false;
    } catch (Exception e) {
      exc = new PacletInfoException("Error reading paclet information from " + location, e);
      return false;
    }
    // True only for the Paclet head; rule nodes return false, so the parts inside a rule are not
    // visited as rules themselves.
    return processChildren;
  }

  public void visit(MReal mReal) {
  }

  public void visit(MInteger mInteger) {
  }
}
