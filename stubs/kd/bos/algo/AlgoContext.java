// Host platform stand-in: the scope of data set work; closing it does nothing else.
package kd.bos.algo;

public interface AlgoContext extends AutoCloseable {

    @Override
    void close();
}
