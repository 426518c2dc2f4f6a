package com.weltetra.domain.collection.handler;

import com.weltetra.common.tool.FileKeyFactory;
import com.weltetra.common.tool.SmartString;
import com.weltetra.common.tool.TempFile;
import com.weltetra.logger.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class RegularExpressionParser {

  public static final int c_PARSE_OK = 0;

  public static final int c_FAIL_PARSE_HEADER = 1;

  public static final int c_FAIL_PARSE_FOOTER = 2;

  public static final int c_FAIL_PARSE = 9;

  private SmartString _Text = null;

  private SimpleDateFormat _dateFormatter = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.ENGLISH);

  private CollectionParsingRule _headerCollectionParsingRule = null;

  private CollectionParsingRule _entryCollectionParsingRule = null;

  private CollectionParsingRule _footerCollectionParsingRule = null;

  private CollectionParsingRule _activeRule = null;

  private java.util.Vector _entriesVec = null;

  private int _entriesCount = 0;

  private EntryLoc _header = null;

  private EntryLoc _footer = null;

  private EntryLoc _activeLoc = null;

  private int _constStartValue = -1;

  private int _constEndValue = 0;

  private boolean _isBig = false;

  private PerlParser _parser = null;

  public void close() {
    if (_isBig) {
      _parser.close();
    }
  }


  private long convertDateLong(String TimeMask, String DateSample) {
    try {
      TimeMask = TimeMask.replace('\t', ' '); // TODO: It`s possible that this char should be considered in time mask.
      DateSample = DateSample.replace('\t', ' ');

      _dateFormatter.applyPattern(TimeMask);
      Date theDate = _dateFormatter.parse(DateSample);
      return (theDate.getTime());

    } catch (Exception Ex) {
      Logger.ERROR("Fail convert " + TimeMask + " to long. Date sample: " + DateSample + " Exception string: " + Ex.toString());
      return (-1l);
    }

  }

  private SmartString convertDateString(String TimeMask, String DateSample) {
    try {
      TimeMask = TimeMask.replace('\t', ' '); // TODO: It`s possible that this char should be considered in time mask.
      DateSample = DateSample.replace('\t', ' ');

      _dateFormatter.applyPattern(TimeMask);
      Date theDate = _dateFormatter.parse(DateSample);
      _dateFormatter.applyPattern("yyyyMMdd HH:mm:ss");

      return (new SmartString(_dateFormatter.format(theDate)));

    } catch (Exception Ex) {
      Logger.ERROR("Fail convert " + TimeMask + " to long. Date sample: " + DateSample, Ex);
      return (null);
    }
  }

  public SmartString getIndex(int index) {
    if (_isBig) {
      return (_parser.getIndex(index));
    } else {
      return parse(_activeRule.getIndexParsingRules().get(index));
    }
  }

  public SmartString getProperty(int index) {
    if (_isBig) {
      return (_parser.getProperty(index));
    } else {
      return parse(_activeRule.getPropertyParsingRules().get(index));
    }
  }

  public long getTime() {
    return parseTime(_activeRule.getTimeParsingRule());
  }

  public boolean hasNext() {
    if (_isBig) {
      return (_parser.hasNext());
    } else {
      return (_entriesCount < _entriesVec.size());
    }
  }

  private static boolean isSelectAllExpression(String REstr) {
    if (REstr.compareToIgnoreCase("((.*\\n){1,})") == 0)
      return true;
    if (REstr.compareToIgnoreCase("[\\x00-\\xFF]*") == 0)
      return true;
    if (REstr.compareToIgnoreCase("[\\x00-\\xFF]+") == 0)
      return true;
    return false;
  }

  public void next() {
    if (_isBig) {
      _parser.next();
    } else {
      _activeLoc = (EntryLoc)_entriesVec.get(_entriesCount);
      _entriesCount++;
    }
  }

  private SmartString parse(ElementParsingRule parsingRule) {

    ParsingRule pr = parsingRule.getParsingRule();
    if (pr == null)
      return null;

    // type 3 marks a time element
    if (parsingRule._T == '\u0003') {
      return parse(pr.getValue(), pr.getParenthesesNumber(), parsingRule.getFormat());
    } else {
      return parse(pr.getValue(), pr.getParenthesesNumber());
    }
  }

  private SmartString parse(String REProperty, int REPropertyPN) {
    try {

      if (REProperty != null) {
        REProperty = REProperty.trim();
      }

      if (isSelectAllExpression(REProperty)) {
        return _Text.subSmartString(_activeLoc._start, _activeLoc._end);
      }

      String str = _Text.substring(_activeLoc._start,_activeLoc._end);

      try {
        RE rProp = new RE(REProperty, RE.MATCH_MULTILINE);
        if (rProp.match(str)) {
          if (rProp.getParenCount() > REPropertyPN && REPropertyPN >= 0 && rProp.getParenStart(REPropertyPN) <= rProp.getParenEnd(REPropertyPN))
            return (new SmartString(str.substring(rProp.getParenStart(REPropertyPN), rProp.getParenEnd(REPropertyPN))));
          else
            return null;
        } else
          return null;
      } catch (RESyntaxException reE) {
        Logger.ERROR("Fail parse property. REProperty: " + REProperty + " REPropertyPN: " + REPropertyPN, reE);
        return (null);
      } catch (Exception te) {
        Logger.ERROR("Fail parse property. REProperty: " + REProperty + " REPropertyPN: " + REPropertyPN + " \r\nsource: [" + str + "]\r\n" +
                  "  Exception string: " + te.toString());
        return (null);
      }
    }

    catch (Exception te) {
      Logger.ERROR("Fail parse property. REProperty: " + REProperty + " REPropertyPN: " + REPropertyPN + " Exception string: " + te.toString());
      return (null);
    }
  }

  private SmartString parse(String RETime, int RETimePN, String TimeMask) {
    try {
      if (RETime != null)
        RETime = RETime.trim();

      if (isSelectAllExpression(RETime)) {
        return (convertDateString(TimeMask, _Text.substring(_activeLoc._start, _activeLoc._end)));
      }

      String str = _Text.substring(_activeLoc._start, _activeLoc._end);

      try {
        RE rTime = new RE(RETime, RE.MATCH_MULTILINE);
        if (rTime.match(str)) {
          if (rTime.getParenCount() > RETimePN && RETimePN >= 0 && rTime.getParenStart(RETimePN) < rTime.getParenEnd(RETimePN))
            return (convertDateString(TimeMask, str.substring(rTime.getParenStart(RETimePN), rTime.getParenEnd(RETimePN))));
          else
            return null;
        } else {
          return null;
        }
      } catch (RESyntaxException reE) {
        Logger.WARNING("Message: " + reE.getMessage());
        return null;
      }
      catch (Exception e) {
        Logger.ERROR("Fail parse property. RETime: " + RETime + " RETimePN: " + RETimePN + " TimeMask: " + TimeMask + " \r\nsource: [" + str + "]\r\n" +
                  " Exception string: " + e.toString());
        return (null);
      }
    }

    catch (Exception te) {
      Logger.ERROR("Fail parse property. RETime: " + RETime + " RETimePN: " + RETimePN + " TimeMask: " + TimeMask + " Exception string: " + te.toString());
      return (null);
    }

  }

  private long parseTime(ElementParsingRule parsingRule) {
    ParsingRule pr = parsingRule.getParsingRule();
    if (pr == null)
      return 0;
    if (_isBig) {
      SmartString str = _parser.getTime();
      if (str == null) {
        return (-1);
      }
      return (convertDateLong(parsingRule.getFormat(), str.toString()));
    }
    // type 3 marks a time element
    if (parsingRule._T == '\u0003') {
      return (parseTime(pr.getValue(), pr.getParenthesesNumber(), parsingRule.getFormat()));
    } else {
      return 0;
    }
  }

  private long parseTime(String RETime, int RETimePN, String TimeMask) {
    try {
      if (RETime != null)
        RETime = RETime.trim();

      if (isSelectAllExpression(RETime)) {
        return (convertDateLong(TimeMask, _Text.substring(_activeLoc._start, _activeLoc._end)));
      }

      String str = _Text.substring(_activeLoc._start, _activeLoc._end);

      try {
        RE rTime = new RE(RETime, RE.MATCH_MULTILINE);
        if (rTime.match(str)) {
          if (rTime.getParenCount() > RETimePN && RETimePN >= 0 && rTime.getParenStart(RETimePN) < rTime.getParenEnd(RETimePN))
            return (convertDateLong(TimeMask, str.substring(rTime.getParenStart(RETimePN), rTime.getParenEnd(RETimePN))));
          else
            return (-1);
        } else
          return (-1);
      } catch (RESyntaxException reE) {
        Logger.WARNING("RRegular expression syntax error", reE);
        return (-1);
      }
      catch (Exception te) {
        Logger.ERROR("Fail parse time. RETime: " + RETime + " RETimePN: " + RETimePN + " TimeMask: " + TimeMask + "\r\nsource: [" + str + "]\r\n" +
                  " Exception string: " + te.toString());
        return (-1);
      }
    } catch (Exception e) {
      Logger.ERROR("Fail parse time. RETime: " + RETime + " RETimePN: " + RETimePN + " TimeMask: " + TimeMask + " Exception string: " + e.toString());
      return (-1);
    }
  }

  public int setDataSource(Object source) {
    if (source == null)
      return (c_FAIL_PARSE);
    if (source.getClass() == SmartString.class) {
      _Text = (SmartString)source;
      _isBig = _Text.isBig();
      if (_isBig) {
        String fname = FileKeyFactory.getFileKey(this).getFullPathKey();
        TempFile outFile = new TempFile(fname);
        _Text.writeBytesToFile(outFile);
        _parser = new PerlParser();
        _parser.setParsingRules(_headerCollectionParsingRule, _entryCollectionParsingRule, _footerCollectionParsingRule);
        _parser.setData(outFile);
        return (_parser.parse());
      } else {
        return (start());
      }
    } else if (source.getClass() == TempFile.class) {
      _isBig = true;
      _parser = new PerlParser();
      _parser.setParsingRules(_headerCollectionParsingRule, _entryCollectionParsingRule, _footerCollectionParsingRule);
      _parser.setData((TempFile)source);
      return (_parser.parse());
    }
    return c_FAIL_PARSE;
  }

  public void setParsingRules(CollectionParsingRule hpr, CollectionParsingRule epr, CollectionParsingRule fpr) {
    _headerCollectionParsingRule = hpr;
    _entryCollectionParsingRule = epr;
    _footerCollectionParsingRule = fpr;
  }

  public int start() {

    _constStartValue = 0;
    _constEndValue = _Text.length();

    if (findHeader())
      return c_FAIL_PARSE_HEADER;

    if (findFooter())
      return c_FAIL_PARSE_FOOTER;

    if (_constStartValue < _constEndValue && _entryCollectionParsingRule != null) {
      ParsingRule pr = _entryCollectionParsingRule.getParsingRule();

      String REpr = pr.getValue();
      int REprPN = pr.getParenthesesNumber();

      if (isSelectAllExpression(REpr)) {
        _entriesVec = new java.util.Vector(2);
        _entriesVec.add(new EntryLoc(_constStartValue, _constEndValue));
      } else {
        _entriesVec = new java.util.Vector(20, 10);

        int pos = _constStartValue;

        try {
          RE rHdr = new RE(REpr, RE.MATCH_MULTILINE);

          String str = _Text.toString();

          int lastPos = _constStartValue;

          // If there's an area in the text that is not covered by the expression then it will pulled out and marked as
          // uncovered entry

          while (lastPos <= _constEndValue) {
            if (pos < _constEndValue && rHdr.match(str, pos)) {

              if (rHdr.getParenCount() > REprPN && REprPN >= 0 && rHdr.getParenStart(REprPN) < rHdr.getParenEnd(REprPN)) {

                if (lastPos != rHdr.getParenStart(REprPN)) {
                  // There are worth noting location between last expression and this one
                  _entriesVec.add(new EntryLoc(lastPos, rHdr.getParenStart(REprPN)));
                  lastPos = rHdr.getParenStart(REprPN);
                }

                pos = rHdr.getParenEnd(REprPN);
              } else {
                pos = _constEndValue + 1;
              }
            } else {
              // There are worth noting locations from "lastpos" till the end of the text...
              if (lastPos < _constEndValue)
                _entriesVec.add(new EntryLoc(lastPos, _constEndValue));

              lastPos = _constEndValue + 1;
            }

          }
        }

        catch (RESyntaxException reE) {
          Logger.ERROR("General Failure ", reE);
          return c_FAIL_PARSE;
        } catch (Exception te) {
          Logger.ERROR("General Failure ", te);
          return c_FAIL_PARSE;
        }
      }
    }

    if (_entriesVec == null)
      _entriesVec = new java.util.Vector(1);

    return c_PARSE_OK;
  }

  private boolean findFooter() {

    boolean bthrow = false;

    if (_footerCollectionParsingRule != null && _constStartValue < _constEndValue) {
      ParsingRule pr = _footerCollectionParsingRule.getParsingRule();
      Location loc = _footerCollectionParsingRule.getLocation();

      if (loc != null && loc.getNumberOfLines() > 0) {
        int numOfLinesCount = loc.getNumberOfLines();
        try {
          String searchStr = _Text.toString(); // Let's search this reference and not create another instance every time we call indexOf or
          // lastIndexOf

          int pos = (searchStr.charAt(_constEndValue - 1) == '\n') ? _constEndValue - 1 : _constEndValue;

          while (numOfLinesCount > 0) {
            numOfLinesCount--;

            pos = searchStr.lastIndexOf('\n', pos - 1);
            if (pos + 1 < _constStartValue)
              throw new Exception();

            if (pos == -1) {
              if (numOfLinesCount == 0) {
                pos = -1;
                continue;
              } else {
                throw new Exception();
              }
            }
          }

          _footer = new EntryLoc(pos + 1, _constEndValue);
          _constEndValue = pos + 1;
        } catch (Exception e) {
          _constEndValue = 0;
          _constStartValue = 1;
          bthrow = true;
        }
      } else if (pr != null) {

        String searchStr = pr.getValue();
        int n = pr.getParenthesesNumber();

        try {

          RE rHdr = new RE(searchStr, RE.MATCH_MULTILINE);

          String str = _Text.toString();

          int lastPos = _constStartValue;
          int pos = _constStartValue;
          if (rHdr.match(str, pos)) {
            if (rHdr.getParenCount() > n && n >= 0 && rHdr.getParenStart(n) < rHdr.getParenEnd(n)) {
              lastPos = rHdr.getParenStart(n);
              _footer = new EntryLoc(lastPos, _constEndValue);
              _constEndValue = lastPos;
            }
          } else {
            _constStartValue = 1;
            _constEndValue = 0;
            bthrow = true;
          }
        } catch (Exception te) {
          Logger.ERROR("Fail find footer", te);
          _constStartValue = 1;
          _constEndValue = 0;
          bthrow = true;
        }
      }

    }

    return bthrow;
  }

  private boolean findHeader() {

    boolean bthrow = false;

    if (_headerCollectionParsingRule != null) {
      ParsingRule pr = _headerCollectionParsingRule.getParsingRule();
      Location loc = _headerCollectionParsingRule.getLocation();
      if (loc != null) {
        if (pr == null || pr.getValue() == null || pr.getValue().equals("")) {
          // There are no parsing rules for the header, so the header is
          // defined by number of lines only.

          if (loc._NumOfLines > 0) { // Zero value of loc._NumOfLines is ignored.
            // zero line is like no line.
            int ln = loc._NumOfLines - 1;
            int pos = _Text.indexOf("\n"); // TODO - Loading the whole text to memory - we don`t encourage this.
            while (pos != -1 && ln > 0) {
              ln--;
              pos = _Text.indexOf("\n", pos + 1);
            }
            // If there are insufficient number of lines for the header (the original header is longer)
            // the whole text becomes the header.

            if (pos != -1 && ln >= 0)
              _header = new EntryLoc(0, pos);
            else
              _header = new EntryLoc(0, _Text.length());

            _constStartValue = _header._end + 1;
          }

        } else {
          // There are parsing rules defined for the header
          // When both loc and pr are not null parse according to pr and store the updated location in _header field.

          String REpr = pr.getValue();
          int REprPN = pr.getParenthesesNumber();
          if (REpr != null) {
            // No need to toupper
            REpr = REpr.trim();
          } else {
            REprPN = 0;
            REpr ="(^.*\\n){1,}";
          }

          if (isSelectAllExpression(REpr)) {
            _header = new EntryLoc(0, _Text.length());
            _constStartValue = _header._end + 1;
          } else {
            try {

              RE rHdr = new RE(REpr, RE.MATCH_MULTILINE);

              if (rHdr.match(_Text.toString())) {
                if (rHdr.getParenCount() > REprPN && REprPN >= 0 && rHdr.getParenStart(REprPN) < rHdr.getParenEnd(REprPN)) {
                  _header = new EntryLoc(0, rHdr.getParenEnd(REprPN));
                  _constStartValue = _header._end;
                }
              } else {
                _constStartValue = 1;
                _constEndValue = 0;
                bthrow = true;
              }
            } catch (Exception te) {
              Logger.ERROR("Failed to find header", te);
              _constStartValue = 1;
              _constEndValue = 0;
              bthrow = true;
            }
          }
        }
      }
    }

    return bthrow;
  }

  public boolean parseHeader() {
    _activeRule = _headerCollectionParsingRule;
    if (_isBig) {
      return (_parser.parseHeader());
    } else {
      _activeLoc = _header;
      return (_header != null);
    }
  }

  public boolean parseFooter() {
    _activeRule = _footerCollectionParsingRule;
    if (_isBig) {
      return (_parser.parseFooter());
    } else {
      _activeLoc = _footer;
      return (_footer != null);
    }
  }

  public boolean parseEntries() {
    _activeRule = _entryCollectionParsingRule;
    if (_isBig) {
      return _parser.parseEntries();
    } else {
      _entriesCount = 0;
      return (_entriesVec.size() > 0);
    }
  }

  private class EntryLoc {

    public int _start;

    public int _end;

    public EntryLoc(int start, int end) {
      _start = start;
      _end = end;
    }
  }
}
