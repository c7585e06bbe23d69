/*
 * Base for screens built on a binding: onCreate inflates the subclass's layout through
 * DataBindingUtil, keeps the binding, then calls setupViews and init in that order. getBinding
 * throws UninitializedPropertyAccessException if it is called before onCreate has set the binding.
 */
package databinding

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding

/** Sets the binding's layout as the content, then calls setupViews() and init(). */
abstract class BaseActivity<T : ViewDataBinding> : AppCompatActivity() {
    private lateinit var binding: T

    abstract fun getLayoutResId(): Int
    abstract fun setupViews()
    abstract fun init()

    fun getBinding() = binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, getLayoutResId())
        setupViews()
        init()
    }
}
