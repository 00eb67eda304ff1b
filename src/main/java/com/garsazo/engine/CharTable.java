/*
 * Loads a packed resource table at start-up and decodes its entries on demand into shared objects
 * such as text buffers, images, sprites, animations and sounds. loadResource parses the "/res"
 * stream into the compact entry table in data, keeping small payloads inline and larger ones as
 * offsets into the "/dataN" segment streams. Callers take holds with unlock and drop them with
 * release; unlock queues the entry and its dependencies through retain, then sweep frees what was
 * released, orders the queue, reads streamed bytes range by range into buffer and decodes them.
 * preload queues pixel builds that flushPreload runs once the shared image is decoded. All state
 * is static and unsynchronized, and init must run first.
 */
package com.garsazo.engine;

import com.garsazo.lcdui.AlphaImage;
import com.garsazo.lcdui.AnimationData;
import com.garsazo.lcdui.Sprite;
import com.garsazo.media.SoundData;
import com.garsazo.utils.DataReader;
import com.garsazo.utils.TextBuffer;
import com.garsazo.utils.Util;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each entry header in data starts with a type byte (the group index for ordinary entries, -1 for
 * the twelve groups, 0 for entry 0) and a flags byte: flag 1 marks an inline payload, flag 4 a
 * size shared by the whole group record, flag 8 or 16 a linked entry index, and flag 16 that the
 * link is held and released together with the entry.
 */
public final class CharTable
{
   /**
    * Capacity of data; shrunk to the bytes actually used after loading.
    */
   static int dataLimit  = 64*1024;
   /**
    * Capacity of buffer; loadResource raises it to the largest streamed payload so any single
    * entry fits in one read.
    */
   static int bufferLimit= 32*1024;
   /**
    * Slot count of the chunk tables; addChunk doubles it when the free chain reaches the last
    * slot.
    */
   static int tableCapacity = 64;
   
   /**
    * Streamed headers take 7 bytes (type, flags, link, 24-bit stream offset); inline headers take
    * 4 bytes followed directly by the payload.
    */
   static byte[] data;
   /**
    * Staging area for /res records while loading and for streamed ranges during sweep; type 9
    * chunks may point straight into it until their release marker is reached.
    */
   static byte[] buffer;
   
   /**
    * Read from the type 1 record; also serves as the released-list terminator and as a visited
    * mark in nextLinks.
    */
   static int entryCount;
   /**
    * Decoded object per entry, or an Integer chunk token for streamed type 9 entries; null when
    * not loaded.
    */
   public static Object[] objects;
   /**
    * Positive values count holds taken by counted retains; a negative value marks an entry in the
    * released list and holds minus its predecessor there, or minus entryCount for the first one.
    */
   static short[] refCounts;
   /**
    * Read as unsigned with &65535, so the entry table may reach 64 KB.
    */
   static short[] entryOffsets;
   
   /**
    * Ends of the released list of entries whose count fell to zero; 0 when empty. The list runs
    * through nextLinks and ends in entryCount.
    */
   static int firstUsed;
   static int lastUsed;
   /**
    * During retain, the node whose nextLinks holds the queue head (set to 0 first); during sweep,
    * the first queue node not yet decoded.
    */
   static int freeHead;
   /**
    * Tail of the load queue; its nextLinks is 0 just like an unqueued entry, so retain compares
    * against it to tell the two apart.
    */
   static int pendingEntry;
   
   /**
    * Successor in the load queue (rooted at nextLinks[0]) or in the released list, or entryCount
    * as a visited mark; 0 means unlinked. Negative values in the sorted queue are release markers.
    */
   static short[] nextLinks;
   /**
    * Per entry: where retain starts its queue search, the owner that propagate assigns, or the
    * successor of the entry's release marker once sweep has sorted the queue.
    */
   static short[] prevLinks;
   
   /**
    * Byte arrays of decoded type 9 entries addressed by token, with chunkOffsets giving where each
    * payload starts; freeChain links free tokens from freeChunkHead.
    */
   static byte[][] chunks;
   static int[] chunkOffsets;
   static int[] freeChain;
   static int freeChunkHead;
   
   /**
    * Sorted pixel-build requests, each a data index in the high half and an image or sprite index
    * in the low half; entries before preloadStart are done.
    */
   private static int[] preloadQueue;
   private static int preloadCount;
   private static int preloadStart;
   
   /**
    * segmentOffsets holds segmentCount + 1 global start offsets, the last being the end of the
    * final segment.
    */
   static int segmentCount;
   static int[] segmentOffsets;
   /**
    * Segment, stream and global offset of the next unread byte, which seekTo reuses when it can
    * keep reading forward.
    */
   static int currentSegment;
   static InputStream currentStream;
   static int streamPosition;
   
   /**
    * Spare byte codes for chars above 255; unicodeChars records which char each code was given, 0
    * meaning unassigned.
    */
   private static final byte[] unicodeCodes = {1,2,3,4,5,6,7,8, 14,15,16,17,18};
   private static final char[] unicodeChars = new char[unicodeCodes.length];

   static
   {
      (new byte[1])[0] = 32;
   }
   
   /**
    * Parses the table, then unlocks group 11, whose children have type 11 and are fed to
    * AnimationData.load during the sweep.
    */
   public static final void init()
   {
      loadResource();
      unlock(11);
   }
   
   /**
    * Reads records made of a type byte, a 4-byte little-endian length and a body; type 1 sizes the
    * tables and reads segment offsets, type 2 fills one group. Any exception ends loading silently
    * with whatever was built so far.
    */
   private static final void loadResource()
   {
      InputStream iStream;
      // Without /res the tables stay unset.
      if ((iStream = "".getClass().getResourceAsStream("/res")) == null)
         return;
         
      resizeArray(2, dataLimit, false);
      // peak tracks the largest streamed payload so buffer can be grown to hold it afterwards.
      int peak = bufferLimit;
      resizeArray(3, bufferLimit, false);
      initTables();
      
      int offset = 0;
      try { for (;;)
      {
         int type;
         if ((type = iStream.read()) == -1)
            break;
         
         // Reads the body, or its first bufferLimit bytes; available is what remains unread of
         // this record.
         int available = fillBuffer(iStream,
            (iStream.read()&255) | (iStream.read()&255)<<8 |
            (iStream.read()&255)<<16 | (iStream.read()&255)<<24, 0);
         int pos = 0;
         
         switch (type)
         {
            case 1:
            {
               // Body layout: byte 0 is not read, then a 2-byte entry count, a segment count byte,
               // and segmentCount + 1 offsets of 3 bytes each from byte 4.
               pos++;
               entryCount = (buffer[1]&255) | (buffer[2]&255)<<8;
               
               // reset tables
               resizeArray(4, entryCount, false);
               objects  = new Object[entryCount];
               refCounts= new short[entryCount];
               entryOffsets = new short[entryCount];
               
               // Entry 0 has type 0, so retain, propagate and release ignore it; it occupies bytes
               // 0 to 5.
               entryOffsets[0] = (short)(offset);
               data[offset+0] = 0;
               
               // Groups 1 to 12 take 6-byte headers at offsets 6 to 72 with type -1; a later type
               // 2 record fills their flags, child start and child count. Child headers begin at
               // 78.
               offset = 6;
               // entries 1..12 are predefined groups
               for (int i=1; i <= 12; i++)
                  {entryOffsets[i] = (short)offset; data[offset+0] = -1; offset += 6;}
                  
               segmentCount = buffer[3]&255;
               pos += 3;
               
               segmentOffsets = new int[segmentCount + 1];
               for (int i=0; i <= segmentCount; i++, pos += 3)
                  segmentOffsets[i] = (buffer[pos]&255) | (buffer[pos+1]&255)<<8 | (buffer[pos+2]&255)<<16;
               
               break;
            }
            
            case 2:
            {
               // Group record: group index, flags, optional shared size (flag 4), optional
               // starting stream offset (flag 1 clear), first child index, child count, then per
               // child an optional link, an optional size and any inline payload.
               int index = buffer[0];
               // The group's own header keeps flags, child start and child count, which
               // getChildStart and getChildCount read back.
               int flags = data[entryOffsets[index]+1] = buffer[1];
               pos += 2;
               
               int size  = 0;
               if ((flags&4) != 0)
                  { size = (buffer[pos]&255) | (buffer[pos+1]&255)<<8; pos += 2; }
               
               int dataOffset = 0;
               if ((flags&1) == 0)
                  { dataOffset = (buffer[pos]&255) | (buffer[pos+1]&255)<<8 | (buffer[pos+2]&255)<<16; pos += 3; }
               
               data[entryOffsets[index]+2] = buffer[pos];
               data[entryOffsets[index]+2+1] = buffer[pos+1];
               int offStart = (buffer[pos]&255) | (buffer[pos+1]&255)<<8;
               pos += 2;
               
               data[entryOffsets[index]+4] = buffer[pos];
               data[entryOffsets[index]+4+1] = buffer[pos+1];
               int offEnd   = offStart + ((buffer[pos]&255) | (buffer[pos+1]&255)<<8);
               pos += 2;
               
               for (; offStart < offEnd; offStart++)
               {
                  entryOffsets[offStart] = (short)offset;
                  
                  // Each child's type byte is its group index, which is what decodeObject switches
                  // on.
                  data[offset+0] = (byte)index;
                  data[offset+1] = (byte)flags;
                  
                  // linked entry index
                  if ((flags&24) != 0)
                     { data[offset+2] = buffer[pos]; data[offset+2+1] = buffer[pos+1]; pos += 2; }
               
                  if ((flags&4) == 0)
                     { size = (buffer[pos]&255) | (buffer[pos+1]&255)<<8; pos += 2; }
                  
                  // Streamed offsets of a group run back to back: start 1000 with sizes 200 and 50
                  // gives 1000 and 1200, and 1250 for the sentinel.
                  if ((flags&1) == 0)
                  {
                     offset += 4;
                     data[offset]   = (byte) (dataOffset     &255);
                     data[offset+1] = (byte)((dataOffset>>8) &255);
                     data[offset+2] = (byte)((dataOffset>>16)&255);

                     dataOffset += size;
                     if (size > peak) peak = size;
                     
                     offset += 3;
                  }
                  else 
                  {
                     // Inline child: 4-byte header followed by its payload. When the payload plus
                     // four bytes would pass the buffer end and the record has unread bytes, the
                     // unread tail from pos moves to the front and the rest is read behind it.
                     offset += 4;
                  
                     // refill the buffer when the inline data does not fit
                     if (available > 0 && (pos + 4 + size) > bufferLimit)
                     {
                        available = fillBuffer(iStream, available, bufferLimit - pos);
                        pos = 0;
                     }
               
                     System.arraycopy(buffer, pos, data, offset, size);
                     offset += size;
                     pos    += size;
                  }
               }
               
               // sentinel entry after the range
               entryOffsets[offEnd] = (short)offset;
               // The sentinel gives the last child an end, so getSize can work as a difference of
               // neighbouring data offsets.
               data[offset+0] = (byte)index;
               data[offset+1] = (byte)flags;
               
               if ((flags&1) == 0)
               {
                  offset += 4;
                  data[offset+0] = (byte) (dataOffset     &255);
                  data[offset+1] = (byte)((dataOffset>>8) &255);
                  data[offset+2] = (byte)((dataOffset>>16)&255);

                  offset += 3;
               }
               else offset += 4;
               
               break;
            }
         }
      }
         iStream.close();
         
         // adjust for content size
         if (offset < dataLimit) { byte[] oldData = data; resizeArray(2, dataLimit = offset, false); System.arraycopy(oldData, 0, data, 0, dataLimit); }
         if (peak > bufferLimit) resizeArray(3, bufferLimit = peak, false);
      }
      catch (Throwable e) {}
   }
   
   /**
    * Moves the last count bytes of buffer to its front, then reads until it holds min(available +
    * count, bufferLimit) bytes and returns what stays unread. With bufferLimit 32768, available
    * 7232 and count 768, it reads 7232 bytes behind the kept 768, buffers 8000 and returns 0. A
    * count of 0 or less keeps nothing.
    */
   static final int fillBuffer(InputStream iStream, int available, int count) throws IOException
   {
      int read = 0;
      int offset = 0;
      
      if (count > 0)
      {
         System.arraycopy(buffer, bufferLimit - count, buffer, 0, count);
         offset = count;
      }
      else count = 0;
      
      read = (available < bufferLimit-count) ? available + count : bufferLimit;
      while ((offset += iStream.read(buffer, offset, read - offset)) < read);
      
      return available - read + count;
   }
   
   public static final int getType(int index)
   {
      return data[(entryOffsets[index]&65535)+0];
   }

   /**
    * Payload length as the gap to the next entry's data offset. For inline entries the gap also
    * covers the next 4-byte header: a header at 100 with 10 bytes puts the next header at 114,
    * data offsets 104 and 118, so 118 - 104 - 4 = 10.
    */
   static final int getSize(int index)
   {
      if ((getFlags(index)&1) != 0)
         return getDataOffset(index+1) - getDataOffset(index) - 4;
         
      return getDataOffset(index+1) - getDataOffset(index);
   }

   static final int getFlags(int index)
   {
      return data[(entryOffsets[index]&65535)+1];
   }
   
   static final int getLinkedIndex(int index)
   {
      return (data[(entryOffsets[index]&65535)+2]&255) | (data[(entryOffsets[index]&65535)+2+1]&255)<<8;
   }
   
   /**
    * Global stream offset for streamed entries, position inside data for inline ones.
    */
   private static final int getDataOffset(int index)
   {
      if ((getFlags(index)&1) == 0)
         return (data[(entryOffsets[index]&65535)+4]&255) | (data[(entryOffsets[index]&65535)+4+1]&255)<<8 |
            (data[(entryOffsets[index]&65535)+4+2]&255)<<16;
      
      return (entryOffsets[index]&65535)+4;
   }
   
   /**
    * Positions the segment stream on a global offset, choosing the last segment whose start is not
    * above it; offsets before the first segment or at or past the end are ignored. With starts {0,
    * 1000, 5000}, offset 1200 opens /data1 and skips 200 bytes.
    */
   static final void seekTo(int offset) throws IOException
   {
      // With input locked, a splash is requested and painted before the reads, only when none is
      // pending yet.
      if (Util.inputLocked && !Stage.splashPending)
      {
         Stage.splashPending = true;
         Stage.repaintAndWait();
      }
   
      int seg = 0;
      while (seg <= segmentCount && offset >= segmentOffsets[seg]) seg++;
      if (seg == 0 || seg > segmentCount) return;
      
      seg--;
      int bytes = offset - segmentOffsets[seg];
      boolean restart = true;
      
      // The open stream is reused only for the same segment at or before the target, as it can
      // only be read forward; otherwise the segment is reopened from its start.
      if (currentStream != null)
      {
         if (currentSegment == seg && streamPosition <= offset)
         {
            restart = false;
            bytes = offset - streamPosition;
         }
      }
      else restart = false;
      
      // restart?
      if (restart)
      {
         currentStream.close();
         currentStream = null;
      }
      
      if (currentStream == null)
      {
         // open the segment stream
         currentSegment = seg;
         currentStream  = "".getClass().getResourceAsStream("/data" + currentSegment);
         streamPosition = segmentOffsets[currentSegment];
      }
      
      // skip bytes
      if (bytes != 0)
      {
         // Skips by reading into buffer in pieces of at most bufferLimit, overwriting its start.
         int read = 0;
         while ((read += currentStream.read(buffer, 0, (bytes-read < bufferLimit) ? bytes-read : bufferLimit)) < bytes);
         streamPosition += bytes;
      }
   }
   
   /**
    * Loops over short reads until exactly bytes have arrived, then advances streamPosition by the
    * same amount.
    */
   static final void readFully(byte[] target, int offset, int bytes) throws IOException
   {
      int offsetEnd    = offset + bytes;
      int offsetStart  = offset;
      
      while ((offsetStart += currentStream.read(target, offsetStart, offsetEnd - offsetStart)) < offsetEnd);
      streamPosition += bytes;
   }
   
   static final void closeStream() throws IOException
   {
      if (currentStream != null)
         currentStream.close();
      
      currentStream = null;
   }
   
   /**
    * Group headers only: child start at byte 2, child count at byte 4.
    */
   static final int getChildStart(int index)
   {
      return (data[entryOffsets[index]+2]&255) | (data[entryOffsets[index]+2+1]&255)<<8;
   }
   
   static final int getChildCount(int index)
   {
      return (data[entryOffsets[index]+4]&255) | (data[entryOffsets[index]+4+1]&255)<<8;
   }
   
   /**
    * Queues an entry for decoding with its dependencies ahead of it, counting a hold when total is
    * set. Groups and type 6 lists pass through to their members; owner is the entry that needs
    * this one, 0 for a top-level request. The queue runs from nextLinks[0] to pendingEntry and
    * sweep decodes it in order.
    */
   static final void retain(int index, int owner, boolean total)
   {
      int type;
      if ((type = getType(index)) == 0)
         return;
      
      // An entry released since the last sweep is still decoded; unlinking it from the released
      // list keeps sweep from freeing it.
      if (refCounts[index] < 0)
      {
         if (index == firstUsed)
         {
            if (index == lastUsed)
               firstUsed = lastUsed = 0;
            else firstUsed = nextLinks[index];
         }
         else
         {
            if (index == lastUsed)
            {
               lastUsed = -refCounts[index];
               nextLinks[lastUsed] = (short)entryCount;
            }
            else
            {
               nextLinks[-refCounts[index]] = nextLinks[index];
               refCounts[nextLinks[index]] = refCounts[index];
            }
         }
         
         nextLinks[index] = 0;
         refCounts[index] = 0;
      }
      
      int flags = getFlags(index);
      if (nextLinks[index] == 0 && index != pendingEntry)
      {
         // link property
         if ((flags&24) != 0)
         {
            // mark as visited
            nextLinks[index] = (short)entryCount;
            
            // The visited mark stops a link cycle from recursing forever. A counted link (flag 16)
            // is held with this entry; an uncounted one is only queued, and only while this entry
            // is undecoded. Groups and lists hand their own owner on.
            if (type != -1 && type != 6)
            {
               if ((flags&16) != 0)
                  retain(getLinkedIndex(index), index, total);
               else if (objects[index] == null) retain(getLinkedIndex(index), index, false);
            }
            else retain(getLinkedIndex(index), owner, total);
         }
         
         if (type == -1)
         {
            int start = getChildStart(index);
            int end = start + getChildCount(index);
            
            for (; start < end; start++)
               retain(start, owner, total);
         }
         else if (type == 6)
         {
            // A type 6 payload is a 2-byte count followed by that many 2-byte entry indices.
            int offset = getDataOffset(index);
            int charCount = (data[offset]&255) | (data[offset+1]&255)<<8;
            
            int offsetStart = offset + 2;
            int offsetEnd = offsetStart + (charCount<<1);
            
            for (; offsetStart < offsetEnd; offsetStart += 2)
               retain((data[offsetStart]&255) | (data[offsetStart+1]&255)<<8, owner, total);
         }
         else
         {
            // Holds are counted even for decoded entries, but only undecoded ones join the queue.
            if (total) refCounts[index]++;
            
            // already decoded
            if (objects[index] != null)
               return;
            
            // The search starts at prevLinks[index], which the dependencies' retains raised to the
            // highest streamed index they need, so this entry lands after them.
            short prev = prevLinks[index];
            
            // streamed entries: keep index order
            if ((flags&1) == 0)
            {
               // Streamed entries keep ascending index order among themselves, and prevLinks
               // records the last smaller streamed entry passed; within a group that matches
               // stream order.
               while (nextLinks[prev] != 0)
               {
                  if ((getFlags(nextLinks[prev])&1) == 0)
                  {
                     if (index > nextLinks[prev]) prevLinks[index] = nextLinks[prev];
                     else break;
                  }
                  
                  prev = nextLinks[prev];
               }
            }
            // inline entries: skip smaller inline entries
            else
            {
               // Inline entries go after any smaller inline entries directly following prev.
               while (nextLinks[prev] != 0)
               {
                  if (index > nextLinks[prev] && (getFlags(nextLinks[prev])&1) != 0)
                     prev = nextLinks[prev];
                  else break;
               }   
            }
            
            nextLinks[index] = nextLinks[prev];
            if (nextLinks[index] == 0) pendingEntry = index;
            
            // prev 0 means insertion at the head, held in nextLinks[freeHead].
            if (prev == 0) nextLinks[freeHead] = (short)index;
            else nextLinks[prev] = (short)index;
            
            // A streamed entry counts itself as the highest streamed index it needs.
            if ((flags&1) == 0 && index > prevLinks[index])
               prevLinks[index] = (short)index;
         }
      }
      else if (total)
      {
         // Already queued or visited: only the extra hold is counted, through members for groups
         // and lists and along a counted link.
         if (type == -1)
         {
            int start = getChildStart(index);
            int end = start + getChildCount(index);
            
            for (; start < end; start++)
               retain(start, owner, total);
         }
         else if (type == 6)
         {
            int offset = getDataOffset(index);
            int charCount = (data[offset]&255) | (data[offset+1]&255)<<8;
            
            int offsetStart = offset + 2;
            int offsetEnd = offsetStart + (charCount<<1);
            
            for (; offsetStart < offsetEnd; offsetStart += 2)
               retain((data[offsetStart]&255) | (data[offsetStart+1]&255)<<8, owner, total);
         }
         else
         {
            refCounts[index]++;
            
            if ((flags&16) != 0)
               retain(getLinkedIndex(index), index, total);
         }
      }
      
      // pass the highest streamed index on to the owner
      if (objects[index] == null && objects[owner] == null && owner != 0 && prevLinks[index] > prevLinks[owner])
         prevLinks[owner] = prevLinks[index];
   }
   
   /**
    * Run by sweep for each queued entry with owner 0. Each uncounted leaf gets the entry needing
    * it in prevLinks, or itself when nothing does, and counted leaves get 0; the sort step then
    * puts each uncounted leaf's release marker after that owner so it is dropped once the owner is
    * decoded.
    */
   static final void propagate(int index, int owner)
   {
      if (index == 0) return;
      
      int type;
      if ((type = getType(index)) == 0)
         return;
      
      int flags;
      if (((flags = getFlags(index))&24) != 0)
      {
         // A link is followed with this entry as owner only while the entry is undecoded and
         // top-level.
         if (type != -1 && type != 6)
         {
            if (objects[index] == null && owner == 0)
               propagate(getLinkedIndex(index), index);
         }
         else propagate(getLinkedIndex(index), owner);
      }
      
      switch (type)
      {
         case -1:
         {
            int start = getChildStart(index);
            int end = start + getChildCount(index);
            
            for (; start < end; start++)
               propagate(start, owner);
            
            return;
         }
         
         case 6:
         {
            int offset = getDataOffset(index);
            int charCount = (data[offset]&255) | (data[offset+1]&255)<<8;
            
            int offsetStart = offset + 2;
            int offsetEnd = offsetStart + (charCount<<1);
            
            for (; offsetStart < offsetEnd; offsetStart += 2)
               propagate((data[offsetStart]&255) | (data[offsetStart+1]&255)<<8, owner);
            
            return;
         }
      }
      
      if (refCounts[index] == 0)
      {
         if (owner == 0)
         {
            // link to itself
            prevLinks[index] = (short)index;
            return;
         }
         
         prevLinks[index] = (short)owner;
      }
      else prevLinks[index] = 0;
   }
   
   /**
    * Walks the sorted queue from startIndex up to endIndex, decoding positive nodes and acting on
    * negative release markers. Streamed payloads sit in buffer at their stream offset minus base,
    * where buffer[0] was read from; inline payloads come from data. Decoded nodes are unlinked as
    * the walk passes.
    */
   static final void decodeRange(int startIndex, int endIndex, int base)
   {
      int index;
      
      for (index = startIndex; index != endIndex; )
         if (index > 0)
         {
            int type = getType(index);
            int flags= getFlags(index);
            short next = nextLinks[index];
        
            if ((flags&1) == 0)
            {
               int offset = getDataOffset(index) - base;
            
               // Type 9 keeps raw bytes that other entries decode from.
               if (type == 9)
               {
                  // Scans ahead for this entry's marker; meeting it before endIndex means the
                  // entry is released within this range, while buffer still holds the range.
                  int scan = index;
                  
                  // look for the release of this entry inside the range
                  while (scan != endIndex)
                  {
                     if (scan > 0)
                        scan = nextLinks[scan];
                     else if (scan == -index) break;
                     else scan = prevLinks[-scan];
                  }   
               
                  // Only then may the chunk point into buffer; otherwise the payload is copied so
                  // it survives the next read into buffer.
                  if (scan == -index)
                     // share chunk with the buffer
                     objects[index] = new Integer(addChunk(buffer, offset));
                  else
                  {
                     int size = getSize(index);
                     byte[] chunk = new byte[size];
                     
                     System.arraycopy(buffer, offset, chunk, 0, size);
                     objects[index] = new Integer(addChunk(chunk, 0));
                  }
               }
               else objects[index] = decodeObject(index, buffer, offset);
            }
            else objects[index] = decodeObject(index, data, getDataOffset(index));
            
            nextLinks[index] = 0;
            index = next;
         }
         else
         {
            // Release marker: frees a streamed type 9 token, drops the object and continues at the
            // node after the marker.
            int entry = -index;
            if ((getFlags(entry)&1)==0 && getType(entry) == 9)
               removeChunk(((Integer)objects[entry]).intValue());
            
            objects[entry] = null;
            index = prevLinks[entry];
            prevLinks[entry] = 0;
         }
   }
   
   /**
    * Every token starts free, chained 0 to 1 to 2 and onward from freeChunkHead 0.
    */
   private static final void initTables()
   {
      resizeArray(5, tableCapacity, false);
      freeChunkHead = 0;
      
      for (int i = 0; i < tableCapacity; i++)
         freeChain[i] = i + 1;
   }
   
   /**
    * Hands out the token at the free head. When the head is the last slot, the tables double with
    * contents kept and the chain is extended from the head: at capacity 64 with head 63 it becomes
    * 63, 64, 65 and on to 128.
    */
   static final int addChunk(byte[] array, int offset)
   {
      int token = freeChunkHead;
      
      if (freeChunkHead == chunks.length - 1)
      {
         resizeArray(5, chunks.length<<1, true);
         for (int i = freeChunkHead; i < chunks.length; i++)
            freeChain[i] = i + 1;
      }
      
      chunks[freeChunkHead] = array;
      chunkOffsets[freeChunkHead] = offset;
      
      freeChunkHead = freeChain[freeChunkHead];

      return token;
   }
   
   /**
    * Links the freed token right after the free head instead of replacing it: head 5 with next 6,
    * freeing 2, hands out 5, then 2, then 6.
    */
   static final void removeChunk(int token)
   {
      chunks[token] = null;
      freeChain[token] = freeChain[freeChunkHead];
   
      freeChain[freeChunkHead] = token;
   }
   
   /**
    * Builds the object for an entry from its payload at offset in array, by the entry's type.
    * Empty payloads give null. Types 2 and 4 read a chunk token from their linked entry and type 7
    * a decoded image; the queue order places those links earlier.
    */
   static final Object decodeObject(int index, byte[] array, int offset)
   {
      int type = CharTable.getType(index);
      int dataSize = CharTable.getSize(index);
      
      Object obj = null;
      
      switch (type)
      {
         case 1:
         {  
            if (dataSize == 0) break;
         
            // Type 1 text: an encoding byte, a 2-byte byte length, then the characters.
            byte icon = array[offset];
            // byte length follows the encoding byte
            int memSize = (array[offset+1]&255) | (array[offset+2]<<8);
            
            if (icon == 0)
            { 
               byte[] charName = new byte[memSize];
               System.arraycopy(array, offset + 3, charName, 0, charName.length);

               obj = new TextBuffer(charName);
            }
            else
            {
               // Nonzero encoding: 2-byte little-endian chars, so a length of 10 bytes gives 5
               // chars, each reduced to one byte by encodeChar.
               byte[] charName = new byte[memSize = memSize >> 1];
               offset += 3;
               
               // two bytes per char
               for (int i = 0; i < memSize; i++)
                  charName[i] = encodeChar((char)(array[offset+(i<<1)]&255 | (array[offset+(i<<1)+1]<<8)));
                  
               obj = new TextBuffer(charName);
            }
            
            break;
         }
         
         case 3:
         {  
            if (dataSize == 0) break;
            obj = new AnimationData(array, offset);
            break;
         }
         
         case 2:
         {
            if (dataSize == 0 || CharTable.getSize(CharTable.getLinkedIndex(index)) == 0) break;
         
            // Type 2 image: the linked entry is the raw data chunk, and the first payload byte
            // picks the frame passed to convertToPng.
            int chunkToken = ((Integer)objects[CharTable.getLinkedIndex(index)]).intValue();
            byte frame = array[offset];
            byte[] chunk = chunks[chunkToken];
            int chunkOffset = chunkOffsets[chunkToken];
            
            AlphaImage image;
            
            image = new AlphaImage(DataReader.convertToPng(chunk, chunkOffset, CharTable.getSize(CharTable.getLinkedIndex(index)), frame, 0));
            image.frameData = DataReader.readFrames(chunk, chunkOffset, CharTable.getSize(CharTable.getLinkedIndex(index)));
            // save character id
            image.textureId = index;
            // offsetX keeps the data index, which the preload queue keys on in its high half.
            image.offsetX = CharTable.getLinkedIndex(index);
            
            // apply preload
            if (preloadStart < preloadCount && ((preloadQueue[preloadStart]>>16)&65535) == image.offsetX)
            {
               // link here
               objects[index] = image;
               // flushPreload reads the image back from objects, which is why it is stored there
               // first.
               flushPreload();
            }
            
            obj = image;
            break;
         }
      
         case 4:
         {
            if (dataSize == 0 || CharTable.getSize(CharTable.getLinkedIndex(index)) == 0) break;
            
            // Type 4 sprite built straight from the linked chunk at the frame in the first payload
            // byte.
            int chunkToken = ((Integer)objects[CharTable.getLinkedIndex(index)]).intValue();
            byte frame = array[offset];
         
            byte[] chunk = chunks[chunkToken];
            int chunkOffset = chunkOffsets[chunkToken];
            
            obj = DataReader.loadSprite(chunk, chunkOffset, CharTable.getSize(CharTable.getLinkedIndex(index)), frame);
            break;
         }
         
         case 5:
         {
            if (dataSize == 0) break;
         
            // Type 5 sound: the first byte goes to SoundData on its own and the rest is the sound
            // data.
            byte[] charName = new byte[dataSize-1];
            System.arraycopy(array, offset + 1, charName, 0, charName.length);
               
            obj = new SoundData(charName, array[offset]);
            break;
         }
         
         case 7:
         {
            // Type 7 sprite: one frame of an already decoded type 2 image, which it shares.
            if (dataSize == 0 || objects[CharTable.getLinkedIndex(index)] == null) break;
            
            byte frame = array[offset];
            AlphaImage image = (AlphaImage)objects[CharTable.getLinkedIndex(index)];
            
            Sprite sprite = new Sprite(image, image.frameData[frame]);
            sprite.textureId = index;
            sprite.frameIndex = frame;
            
            obj = sprite;
            break;
         }
         
         case 11:
         {
            // Type 11 hands its payload to AnimationData.load and keeps no object.
            AnimationData.load(array, offset);
            break;
         }
         
         case 10:
         {
            if (dataSize == 0) break;
            
            // Type 10 sound: the whole payload with a 0 byte argument.
            byte[] charName = new byte[dataSize];
            System.arraycopy(array, offset, charName, 0, charName.length);
               
            obj = new SoundData(charName, (byte)0);
            break;
         }
      }
      
      return obj;
   }
   
   /**
    * Replaces one array group by id: 2 data, 3 buffer, 4 both link arrays, 5 the three chunk
    * tables. With fill the old contents are copied, which needs the new size to be at least the
    * old length; without it the new arrays start zeroed.
    */
   private static final void resizeArray(int arrayId, int newSize, boolean fill)
   {
      switch (arrayId)
      {
         // buffers
         case 2:
         {
            byte[] newData = new byte[newSize];
            if (fill) System.arraycopy(data, 0, newData, 0, data.length);

            data = newData;
            dataLimit = newSize;
            
            break;
         }
         
         case 3:
         {
            byte[] newBuffer = new byte[newSize];
            if (fill) System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
            
            buffer = newBuffer;
            bufferLimit = newSize;
            
            break;
         }
         
         // others
         case 4:
         {
            short[] newNext = new short[newSize];
            if (fill) System.arraycopy(nextLinks, 0, newNext, 0, nextLinks.length);
         
            nextLinks = newNext;
            
            short[] newPrev = new short[newSize];
            if (fill) System.arraycopy(prevLinks, 0, newPrev, 0, prevLinks.length);
         
            prevLinks = newPrev;
            
            break;
         }
         
         case 5:
         {
            byte[][] newChunks = new byte[newSize][];
            if (fill) System.arraycopy(chunks, 0, newChunks, 0, chunks.length);
         
            chunks = newChunks;
            
            int[] newOffset = new int[newSize];
            if (fill) System.arraycopy(chunkOffsets, 0, newOffset, 0, chunkOffsets.length);
         
            chunkOffsets = newOffset;
            
            int[] newFreeChunk = new int[newSize];
            if (fill) System.arraycopy(freeChain, 0, newFreeChunk, 0, freeChain.length);
         
            freeChain = newFreeChunk;
            
            tableCapacity = newSize;
            
            break;
         }
      }
   }
   
   /**
    * Chars 0 to 255 map to themselves; others get a spare code on first sight and keep it. The
    * first char above 255 gets code 1, a second distinct one code 2, and a fourteenth distinct one
    * throws. The mapping is global and never reset.
    */
   public static final byte encodeChar(char convertChar)
   {
      if (convertChar <= 255)
         return (byte)convertChar;
      
      for (int i=0; i < unicodeCodes.length; i++)
      {
         // new one
         if (unicodeChars[i] == 0)
         {
            unicodeChars[i] = convertChar;
            return unicodeCodes[i];
         }
         
         if (unicodeChars[i] == convertChar)
            return unicodeCodes[i];
      }
      
      throw new RuntimeException("Too many UNICODE chars. I need more backup asciii chars");
   }
   
   /**
    * Negative indices yield null.
    */
   public static final Object getObject(int index) { return index < 0 ? null : objects[index]; }
   public static final Sprite getSprite(int index) { return (Sprite)getObject(index); }
   public static final TextBuffer getStorage(int index) { return (TextBuffer)getObject(index); }
   
   /**
    * Takes a counted hold on an entry and decodes whatever it needs. The queue is reset first, so
    * each call queues from scratch; sweep then frees released entries and decodes the queue.
    */
   public static final void unlock(int index)
   {
      pendingEntry = 0;
      freeHead = 0;
      
      retain(index, 0, true);
      sweep();
   }
   
   /**
    * Frees the released list, orders the load queue so release markers follow their owners, then
    * reads and decodes it in ranges that fit in buffer. Exceptions end the work silently, yet the
    * released list and preload queue are still reset; leftover preloads go through flushAll, which
    * calls sweep again.
    */
   public static final void sweep()
   {
      try
      {   
      // dispose null elements
      freeHead = nextLinks[0];
      // The queue head now lives in freeHead, and nextLinks[0] is cleared for the next retain
      // pass.
      nextLinks[0] = 0;
      
      // entryCount ends the released list, so an empty list starts at the end.
      int index = (firstUsed != 0) ? firstUsed : entryCount;
      for (; index != entryCount;)
      {
         // free chunk before evaluating objects
         if ((getFlags(index)&1) == 0 && getType(index) == 9)
            removeChunk(((Integer)objects[index]).intValue());
         
         objects[index] = null;
         
         short next = nextLinks[index];
         nextLinks[index] = 0;
         refCounts[index] = 0;
         index = next;
      }
      
      // Freed objects become collectable before new ones are decoded.
      Engine.collectGarbage();
      // rebuild links
      for (index = freeHead; index != 0; index = nextLinks[index])
         propagate(index, 0);
      
      // sort first
      for (index = freeHead; index != 0; )
         if (index > 0)
         {
            // An uncounted entry gets a marker -index inserted after its owner and after any
            // markers already there, with the marker's successor kept in prevLinks[index]. Owner
            // 20 followed by 30 becomes 20, -5, 30 for entry 5.
            if (refCounts[index] == 0)
            {
               short prev = prevLinks[index];
               short next;
               for (next = nextLinks[prev]; next<0; next = prevLinks[-prev]) prev = next;
               
               // index is negated to store the marker and flipped back on the next line.
               if (prev < 0) prevLinks[-prev] = (short)(index = -index);
               else nextLinks[prev] = (short)(index = -index);
               
               prevLinks[index = -index] = next;
            }
            
            index = nextLinks[index];
         }
         else index = prevLinks[-index];
      
      // then, decode
      index = freeHead;
      
      // enable ranges
      int startIndex = 0;
      // select marks an open range; addr is its first stream offset, addrValue the furthest offset
      // buffer can hold, limit the end of the last entry taken, and expand flags an entry that
      // does not fit.
      boolean select = false;
      
      int addr = -1, size, addrValue = -1, limit = -1;
      boolean expand = false;
      
      for (; index!=0; )
      {
         if (index > 0)
         {
            // Streamed entries with data join the current range; inline and empty ones are decoded
            // along with it.
            if ((getFlags(index)&1) == 0 && getSize(index) > 0)
            {
               if (!select)
               {
                  startIndex = index;
                  select = true;
                  
                  // The range is capped at the end of this segment or addr + bufferLimit,
                  // whichever comes first.
                  addr = getDataOffset(startIndex);
                  seekTo(addr);
                  
                  size = segmentOffsets[currentSegment + 1] - streamPosition;
                  if (size > bufferLimit) addrValue = addr + bufferLimit;
                  else addrValue = addr + size;
                  
                  limit = getDataOffset(startIndex + 1);
               }
               else
               {
                  size  = getDataOffset(index + 1);
            
                  // An entry ending past addrValue closes the range before it and starts the next
                  // one.
                  if (size > addrValue)
                     expand = true;
                  // extend the range
                  else limit = size;
               }
            }
            
            // A zero successor ends the queue and flushes the last range.
            if (nextLinks[index] == 0 && !expand)
               index = 0;
         }
         else if (prevLinks[-index] == 0)
            index = 0;
            
         if (!expand && index != 0)
         {
            if (index > 0)
               index = nextLinks[index];
            else index = prevLinks[-index];
            
            continue;
         }

         // The range is read to buffer from 0, so decodeRange finds each payload at its offset
         // minus addr.
         if (select)
            readFully(buffer, 0, limit - addr);
         
         // Closing after every range makes the next range's seekTo reopen its segment.
         closeStream();
         
         // Decodes up to but not including index, the entry that did not fit or 0 at the end.
         decodeRange(freeHead, index, addr);
         freeHead = index;
         
         expand = false;
         select = false;
      }
      
      }
      catch (Throwable e) {}
      
      // reset the release list
      firstUsed = lastUsed = 0;
      
      // apply preload
      if (preloadStart < preloadCount)
         flushAll();
      
      preloadStart = preloadCount = 0;
   }
   
   /**
    * Drops one counted hold. Groups and lists pass to their members; entries with no positive
    * count are ignored. At zero the entry joins the released list but stays decoded until the next
    * sweep, and a retain before then reclaims it. A counted link is released along with it.
    */
   public static final void release(int index)
   {
      int type;
      if ((type = getType(index)) == 0)
         return;
      
      if (type == -1)
      {
         int start = getChildStart(index);
         int end = start + getChildCount(index);
         
         for (; start < end; start++)
            release(start);
         
         return;
      }
      else
      if (type == 6)
      {
         int offset = getDataOffset(index);
         int charCount = (data[offset]&255) | (data[offset+1]&255)<<8;
         
         int offsetStart = offset + 2;
         int offsetEnd = offsetStart + (charCount<<1);
         
         for (; offsetStart < offsetEnd; offsetStart += 2)
            release((data[offsetStart]&255) | (data[offsetStart+1]&255)<<8);
         
         return;
      }
      
      if (refCounts[index] <= 0) return;
      
      refCounts[index]--;
      // unlocked item
      if (refCounts[index] == 0)
      {
         if (firstUsed == 0)
         {
            lastUsed = firstUsed = index;
            // entryCount ends the list; the negative count marks the entry released and holds its
            // predecessor.
            nextLinks[index] = (short)entryCount;
            refCounts[index] = (short)(-entryCount);
         }
         else
         {
            nextLinks[lastUsed] = (short)index;
            nextLinks[index] = (short)entryCount;
            refCounts[index] = (short)(-lastUsed);
            
            lastUsed = index;
         }
      }
      
      // link property
      if ((getFlags(index)&16) != 0)
         release(getLinkedIndex(index));
   }
   
   /**
    * Queues an image (type 2) or sprite (type 7) for a pixel build once its image is decoded.
    * Out-of-range entries, other types, already built ones and those without a data link are
    * ignored.
    */
   public static final void preload(int resource)
   {
      if (resource <= 0 || resource >= entryCount) return;
      
      int type;
      if ((type = getType(resource)) != 2 &&
          type != 7)
         return;
      
      // skip objects that are already loaded
      if (objects[resource] != null)
      {
         if (type == 2)
         {
            if (!((AlphaImage)objects[resource]).pixelsMissing())
               return;
         }
         else if (!((Sprite)objects[resource]).pixelsMissing())
            return;
      }
      
      int charData;
      // A sprite reaches the data through its image.
      if (type == 2)
         charData = getLinkedIndex(resource);
      else charData = getLinkedIndex(getLinkedIndex(resource));
      
      // not provided
      if (charData == 0) return;
      
      // data index in the high half, resource in the low half
      int i = preloadCount;
      int data = charData << 16 | resource&65535;
      
      // Finds the first larger key for an ordered insert; data 40 with resource 300 gives 40 << 16
      // | 300 = 2621740, so requests on the same data sort together.
      for (int j=preloadStart; j < preloadCount; j++)
      {
         // already queued
         if (preloadQueue[j] == data) return;
         
         if (preloadQueue[j] > data)
         {
            i = j;
            break;
         }
      }
      
      if (preloadQueue == null)
         preloadQueue = new int[20];
      
      // A full queue doubles, from 20 to 40 and so on.
      if (preloadCount == preloadQueue.length)
      {
         int[] newQueue = new int[preloadCount<<1];
         System.arraycopy(preloadQueue, 0, newQueue, 0, preloadCount);
         
         preloadQueue = newQueue;
      }
      
      preloadCount++;
      
      for (int j=preloadCount-1; j > i; j--)
         preloadQueue[j] = preloadQueue[j-1];
      
      // add new data
      preloadQueue[i] = data;
   }
   
   // builds all queued entries sharing the bitmap at the queue start
   private static final void flushPreload()
   {
      // The head request's image must already be decoded; a request for the image itself needs no
      // index of its own and is skipped.
      int chandle = imageOf(preloadQueue[preloadStart] & 65535);
      
      AlphaImage bitmap = (AlphaImage)CharTable.objects[chandle];
      if ((preloadQueue[preloadStart] & 65535) == chandle)
         preloadStart++;

      // The counting loop moves preloadStart one past the first non-matching request, so it is
      // reset to start before collecting.
      int count = 0;
      int start = preloadStart;
      
      while (preloadStart < preloadCount && (preloadQueue[preloadStart++]>>16 & 65535) == bitmap.offsetX)
         count++;
         
      int[] offsets = new int[count];
      preloadStart = start;
      
      int i = 0;
      while (preloadStart < preloadCount && (preloadQueue[preloadStart]>>16 & 65535) == bitmap.offsetX)
      {
         offsets[i++] = preloadQueue[preloadStart] & 65535;
         preloadStart++;
      }
      
      // Every queued index sharing the bitmap's data goes to buildPixels in one call.
      applyIndices(bitmap, offsets);
   }
   
   private static final void applyIndices(AlphaImage textureId, int[] indices)
   { textureId.buildPixels(indices, null, 0, 0, 0); }
   
   /**
    * Images already decoded build their queued pixels at once. For the others, the image of each
    * distinct data entry in the queue is retained once, uncounted, and the sweep decodes it, which
    * builds the pixels; sorting keeps equal data indices adjacent. Retaining only the data entry
    * would never decode the image again, and the sweep would call this without end.
    */
   public static final void flushAll()
   {
      while (preloadStart < preloadCount && objects[imageOf(preloadQueue[preloadStart] & 65535)] != null)
         flushPreload();

      // Nothing left waiting for a decode, so the queue is emptied.
      if (preloadStart == preloadCount)
      {
         preloadStart = preloadCount = 0;
         return;
      }

      pendingEntry = 0;
      freeHead = 0;

      int chandle = 0;
      for (int i = preloadStart; i < preloadCount; i++)
         if ((preloadQueue[i]>>16 & 65535) != chandle)
         {
            chandle = preloadQueue[i]>>16 & 65535;
            retain(imageOf(preloadQueue[i] & 65535), 0, false);
         }

      sweep();
   }

   // the type 2 image of a queued image or sprite
   private static final int imageOf(int resource)
   {
      return getType(resource) == 7 ? getLinkedIndex(resource) : resource;
   }
}
