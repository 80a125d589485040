// Stand-in for Kotlin stdlib (merged function): called members only.
package md;

public class e_2 {
}
