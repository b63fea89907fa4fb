package com.miderio.buffer;

import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Pool for AudioBuffers implemented by keeping multiple LinkedLists of
 * AudioBuffers of power of 2 sizes and always returning the smallest power of
 * 2 size buffer at least as large as the requested size (and never smaller
 * than the minimum block size).
 * 
 * All public methods are synchronized.
 */
public class BufferPool {

	private int pooledBytes = 0;
	private final int minBlockSize;
	private final int maxPooledPerSize;
	private final LinkedHashMap<Integer, LinkedList<AudioBuffer>> buckets = new LinkedHashMap<Integer, LinkedList<AudioBuffer>>();

	public BufferPool(int minBlockSize, int maxPooledPerSize) {
		this.minBlockSize = minBlockSize;
		this.maxPooledPerSize = maxPooledPerSize;
	}

	public BufferPool(int minBlockSize) {
		this(minBlockSize, 5);
	}

	public synchronized AudioBuffer acquire(int size) {
		// Rounds up, e.g. 600 becomes 1024 and 512 stays 512; a size of 0 yields 0 and falls back
		// to minBlockSize.
		int blockSize = roundUpToPowerOfTwo(size);

		if (blockSize < minBlockSize)
			blockSize = minBlockSize;

		LinkedList<AudioBuffer> list = buckets.get(blockSize);
		if (list == null) {
			list = new LinkedList<AudioBuffer>();
			buckets.put(blockSize, list);
		}

		AudioBuffer buffer;
		if (list.size() > 0) {
			buffer = list.removeFirst();
			// pooledBytes counts only idle buffers held in the lists.
			pooledBytes -= blockSize;
		} else {
			buffer = new AudioBuffer(blockSize);
		}

		return buffer;
	}

	public synchronized void release(AudioBuffer buffer) {
		int blockSize = buffer.capacity();
		// buffers whose capacity is not a power of 2 are not pooled
		if ((blockSize - 1 & blockSize) == 0) {
			buffer.reset();
			LinkedList<AudioBuffer> list = buckets.get(blockSize);
			if (list == null) {
				list = new LinkedList<AudioBuffer>();
				buckets.put(blockSize, list);
			}
			// Buffers beyond maxPooledPerSize for one size are dropped rather than pooled.
			if (list.size() < maxPooledPerSize) {
				list.add(buffer);
				pooledBytes += blockSize;
				if (pooledBytes > 1024000) {
					trim();
				}
			}
		}
	}

	private void trim() {
		// Drops idle buffers in bucket insertion order until at most 1024000 bytes stay pooled.
		for (Integer size : buckets.keySet()) {
			LinkedList<AudioBuffer> list = buckets.get(size);
			if (list != null) {
				while (pooledBytes > 1024000 && !list.isEmpty()) {
					list.removeFirst();
					pooledBytes -= size;
				}
			}
			if (pooledBytes <= 1024000)
				break;
		}
	}

	private int roundUpToPowerOfTwo(int x) {
		x--;
		for (int i = 1; i < 32; i <<= 1) {
			x |= x >> i;
		}
		return x + 1;
	}

}
