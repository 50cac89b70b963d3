/*
 * Presents the records of several DayValues as one indexed list, trimmed to records timed from
 * TimeStart up to but not including TimeEnd. Days are added in time order with AddDayValues.
 * RecalculateOffsets then sets the trim and RecordsCount. GetTime finds a record and remembers it,
 * so the other getters read fields of that same record.
 */
package pl.renretra.mycar.objects;

import java.util.ArrayList;
import java.util.Arrays;

public class ValuesList
{
	private int StartIndexOffset = 0;
	private int TimeStart;
	private int TimeEnd;
	public int RecordsCount = 0;
	private ArrayList<DayValues> DValues;
	/**
	 * Indexes[k] is the list index of the first record of day k; days of 5 and 3 records give 0
	 * and 5.
	 */
	private int[] Indexes;
	
	private DayValues SearchResultDV = null;
	private int SearchResultSIDX = -1;
	
	public ValuesList(int timeStart, int timeEnd)
	{
		DValues = new ArrayList<DayValues>(91);
		Indexes = new int[91];
		TimeStart = timeStart;
		TimeEnd = timeEnd;
	}
	
	public void AddDayValues(DayValues dayValues)
	{
		// Skipping empty days keeps Indexes strictly increasing, which the binary search in
		// GetTime relies on.
		if(dayValues.RecordsCount > 0)
		{
			DValues.add(dayValues);
			if(DValues.size() > Indexes.length)
			{
				// Grows by half, for example from 91 to 136 slots.
				Indexes = Arrays.copyOf(Indexes, (int)(Indexes.length * 1.5));
			}
			
			if(DValues.size() == 1)
			{
				Indexes[0] = 0;
			}
			else
			{
				Indexes[DValues.size()-1] = Indexes[DValues.size()-2] + DValues.get(DValues.size()-2).RecordsCount;
			}
		}
	}
	
	/**
	 * Finds the first record of the first day at or after TimeStart, and counts the trailing
	 * records of the last day at or after TimeEnd. For one day with times 10, 20, 30, 40, a start
	 * of 15 and an end of 35 give offsets 1 and 1 and RecordsCount 2. With no match, an offset
	 * becomes that day's RecordsCount - 1.
	 */
	public void RecalculateOffsets()
	{
		if(DValues.size() == 0) return;
		
		DayValues dv = DValues.get(0);
		StartIndexOffset = dv.RecordsCount - 1;
		int i=0;
		for(i=0; i < dv.RecordsCount; i++)
		{
			if(dv.GetTime(i) >= TimeStart)
			{
				StartIndexOffset = i;
				break;
			}
		}
		
		dv = DValues.get(DValues.size()-1);
		int endOffset = dv.RecordsCount - 1;
		for(i=0; i < dv.RecordsCount; i++)
		{
			if(dv.GetTime(dv.RecordsCount - 1 - i) < TimeEnd)
			{
				endOffset = i;
				break;
			}
		}
		
		int totalCount = Indexes[DValues.size()-1] + DValues.get(DValues.size()-1).RecordsCount;
		
		RecordsCount = totalCount - StartIndexOffset - endOffset;
		if(RecordsCount < 0) RecordsCount = 0;
	}
	
	public int GetTime(int index)
	{
		index += StartIndexOffset;
		// An exact hit means the index starts a day. Otherwise the insertion point minus one is
		// the day holding it, so with 0 and 5, index 7 maps to day 1, record 2.
		int sIDX = Arrays.binarySearch(Indexes, 0, DValues.size(), index);
		if(sIDX < 0)
		{
			sIDX = -sIDX - 1;
			// Because Indexes[0] is 0, only a negative index gives insertion point 0.
			if(sIDX == 0)
			{
				SearchResultDV = null;
				return Integer.MAX_VALUE;
			}
			
			SearchResultSIDX = index - Indexes[sIDX-1];
			SearchResultDV = DValues.get(sIDX-1);
		}
		else
		{
			SearchResultSIDX = 0;
			SearchResultDV = DValues.get(sIDX);
		}
		return SearchResultDV.GetTime(SearchResultSIDX);
	}
	
	/**
	 * Reads the record found by the latest GetTime, from row 1 of Values, as rows 2 and 3 are for
	 * longitude and speed limit.
	 */
	public int GetLatitude()
	{
		return (SearchResultDV == null) ? Integer.MAX_VALUE : SearchResultDV.Values[1][SearchResultSIDX];
	}
	
	public int GetLongitude()
	{
		return (SearchResultDV == null) ? Integer.MAX_VALUE : SearchResultDV.Values[2][SearchResultSIDX];
	}
	
	public int GetSpeedLimit()
	{
		return (SearchResultDV == null) ? Integer.MAX_VALUE : SearchResultDV.Values[3][SearchResultSIDX];
	}
	
	public long GetRFID()
	{
		return (SearchResultDV == null) ? Integer.MAX_VALUE : SearchResultDV.RFIDs[SearchResultSIDX];
	}
	
	public int GetParamEx(int type)
	{
		if(SearchResultDV == null)
		{
			return Integer.MAX_VALUE;
		}
		
		// An index below 4 gives Integer.MIN_VALUE, which is distinct from the Integer.MAX_VALUE
		// returned when no record was found.
		int tIDX = SearchResultDV.ParamIndexes[type];
		if(tIDX < 4) return Integer.MIN_VALUE;
		
		return SearchResultDV.Values[tIDX][SearchResultSIDX];
	}
	
	public int GetParamEx(Parameter.ParamTypes type)
	{
		return GetParamEx(type.getValue());
	}
}
