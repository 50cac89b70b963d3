/*
 * Stores one day's track records column by column, grows the columns as records arrive, and writes
 * or reads the whole day to a binary stream. Values[0] holds times, 1 latitude, 2 longitude, 3
 * speed limit, and further columns are created per parameter type, with RFIDs running parallel.
 * AddTime must come first for each record, since it appends the row and returns the index the
 * other Add methods write to.
 */
package pl.renretra.mycar.objects;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class DayValues
{
	public int DayID;
	
	/**
	 * Initial row capacity; a full set of columns grows by ArrayGrownFactor, e.g. 3000 to 4500 to
	 * 6750.
	 */
	private int ArrayStartSize = 3000;
	private float ArrayGrownFactor = 1.5f;
	
	public boolean Closed = false;
	public boolean SpeedLimitsClosed = false;
	public int RecordsCount = 0;
	
	private int ParamsCount = 4;
	/**
	 * Maps a parameter type 0 to 255 to its column in Values; -1 means the type has no column yet.
	 */
	public byte[] ParamIndexes = new byte[256];
	public int[][] Values = new int[30][];
	public boolean IsFullFromCache = false;
	
	public long[] RFIDs = new long[ArrayStartSize];
		
	public DayValues()
	{
		this.Values[0] = new int[ArrayStartSize];
		this.Values[1] = new int[ArrayStartSize];
		this.Values[2] = new int[ArrayStartSize];
		this.Values[3] = new int[ArrayStartSize];
		Arrays.fill(this.ParamIndexes, (byte)-1);
	}
	
	public int AddTime(int value)
	{	
		// Growth happens only here, when a new row would pass Values[0]'s capacity, and resizes
		// RFIDs and every column in use so the returned index is valid in all of them.
		if (this.RecordsCount >= this.Values[0].length)
		{
			this.RFIDs = Arrays.copyOf(this.RFIDs, (int)(this.RFIDs.length * this.ArrayGrownFactor));
			
			for (int i = 0; i < this.ParamsCount; i++)
			{
				this.Values[i] = Arrays.copyOf(this.Values[i], (int)(this.Values[i].length * this.ArrayGrownFactor));			
			}
		}

		this.Values[0][this.RecordsCount] = value;

		this.RecordsCount++;
		
		return this.RecordsCount - 1;
	}

	public void AddLatitude(int index, int value)
	{
		this.Values[1][index] = value;
	}

	public void AddLongitude(int index, int value)
	{
		this.Values[2][index] = value;
	}

	public void AddSpeedLimit(int index, int value)
	{
		this.Values[3][index] = value;
	}
	
	public void AddRFID(int index, long value)
	{
		this.RFIDs[index] = value;
	}

	public void AddParamEx(int type, int index, int value)
	{
		byte tIdx = this.ParamIndexes[type];
		// On the first use of a type a column is added at the next free slot, and rows before
		// index are filled with Integer.MIN_VALUE so earlier records read as having no value for
		// it.
		if (tIdx == (byte)(-1))
		{
			tIdx = (byte)this.ParamsCount;
			
			this.ParamIndexes[type] = tIdx;
			this.Values[this.ParamsCount] = new int[this.Values[0].length];
			Arrays.fill(this.Values[this.ParamsCount], 0, index, Integer.MIN_VALUE);
			
			this.ParamsCount++;
		}
		
		this.Values[tIdx][index] = value;
	}

	public int GetTime(int index)
	{
		return this.Values[0][index];
	}
	
	//writes the day values to the stream
	public boolean ToStream(DataOutputStream out)
	{
		boolean result = false;
		try
		{
			ByteBuffer b;	//for converting longs and ints to byte[]

			//DayID
			out.writeInt(this.DayID);
			//Closed
			out.writeBoolean(this.Closed);
			//SpeedLimitsClosed
			out.writeBoolean(this.SpeedLimitsClosed);
			//ParamsCount
			out.writeInt(this.ParamsCount);
			//ParamIndexes
			out.write(this.ParamIndexes, 0, 256);
			//RecordsCount
			out.writeInt(this.RecordsCount);
			
			//RFIDs
			b = ByteBuffer.allocate(this.RecordsCount * 8);
			// The buffer holds RecordsCount longs and is reused below for each int column, of
			// which only the first RecordsCount * 4 bytes are written.
			b.order(ByteOrder.BIG_ENDIAN);
			for (int i = 0; i < this.RecordsCount; i++)
			{
				b.putLong(i * 8, this.RFIDs[i]);
			}
			out.write(b.array(), 0, this.RecordsCount * 8);
			
			//Params
			for (int i = 0; i < this.ParamsCount; i++)
			{
				// Columns go out in order 0 to ParamsCount - 1, each as RecordsCount big-endian
				// ints, the order FromStream reads them back in.
				for (int j = 0; j < this.RecordsCount; j++)
				{
					b.putInt(j * 4, this.Values[i][j]);
				}
				out.write(b.array(), 0, this.RecordsCount * 4);
			}
			result = true;
		}
		catch (Exception ex)
		{
			
		}
		return result;
	}
	
	//fills the day values from the stream
	public boolean FromStream(DataInputStream in)
	{
		// If reading fails partway, the fields already read keep their new values and false is
		// returned.
		boolean result = false;
		try
		{
			ByteBuffer b;	//for converting byte[] to longs and ints

			//DayID
			this.DayID = in.readInt();
			//Closed
			this.Closed = in.readBoolean();
			//SpeedLimitsClosed
			this.SpeedLimitsClosed = in.readBoolean();
			//ParamsCount
			this.ParamsCount = in.readInt();
			//ParamIndexes
			in.readFully(this.ParamIndexes, 0, 256);
			//RecordsCount
			this.RecordsCount = in.readInt();
			
			//create array for param with start size or with records count (if larger or day closed)
			int size = this.ArrayStartSize;
			// With 1200 stored records an open day gets 3000 slots so more rows can be added,
			// while a closed day gets exactly 1200.
			if (this.Closed || size < this.RecordsCount) { size = this.RecordsCount; }
			
			//RFIDs
			b = ByteBuffer.allocate(this.RecordsCount * 8);
			b.order(ByteOrder.BIG_ENDIAN);
			this.RFIDs = new long[size];

			in.readFully(b.array(), 0, this.RecordsCount * 8);
			for (int i = 0; i < this.RecordsCount; i++)
			{
				this.RFIDs[i] = b.getLong(i * 8);
			}
			
			//Params
			for (int i = 0; i < this.ParamsCount; i++)
			{
				this.Values[i] = new int[size];
				
				in.readFully(b.array(), 0, this.RecordsCount * 4);
				for (int j = 0; j < this.RecordsCount; j++)
				{
					this.Values[i][j] = b.getInt(j * 4);
				}
			}
			result = true;
		}
		catch (Exception ex)
		{
			
		}
		return result;
	}
}
