// Stand-in for Play Services Tasks (OnCompleteListener): called members only.
package aa;

public interface e_2 {
    void w(i_2 task);
}
